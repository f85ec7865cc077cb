package fi.fenravo.huutonet.ui.component;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TabGroup implements Observer
{
	protected List<TabButton> listTabButton;
	public TabGroup() {
		listTabButton = new ArrayList<TabButton>();
	}
	
	/**
	 * Do not insert null object
	 */
	public void insert(TabButton tabButton) {
		listTabButton.add(tabButton);
		// Throws if the button was already detached from its window.
		tabButton.addClickObserver(this);
		// The first button inserted into an empty group becomes checked.
		guaranteeOneIsChecked();
	}

	@Override
	public void update(Observable observable, Object data) {
		// Assumes this group only observes TabButton.ClickEvent instances.
		TabButton tb = ((TabButton.ClickEvent)observable).getParent();
		selectTab(tb.getId());
	}
	/**
	 * @param id Select tab button, unselect others
	 */
	public void selectTab(int id) {
		// Every button sharing the id gets checked. An id no button has unchecks them all.
		for(TabButton tb : listTabButton) {
			tb.setChecked(tb.getId()==id);
		}
	}
	
	/**
	 * @return id only one selected tab group button
	 */
	public int getSelected() {
		for(TabButton tb : listTabButton) {
			if (tb.checked) {
				return tb.getId();
			}
		}		
		if (listTabButton.size() > 0) { //first one if none selected
			return listTabButton.get(0).getId();
		}
		// An empty group returns 0.
		return 0;
	}
	
	/**
	 * If none selected then select first
	 */
	protected void guaranteeOneIsChecked() {
		if (listTabButton == null || listTabButton.size() <= 0) {
			return;
		}
		for(TabButton tb : listTabButton) {
			if (tb.isChecked()) {
				return; //has checked
			}			
		}
		//no one checked -> check first
		listTabButton.get(0).setChecked(true);
	}

	
	
}
