/*
 * Tab button that shows or hides an attached content view by its checked state and reports clicks
 * to observers through a nested Observable. A click reaches onClick, which fires ClickEvent unless
 * interaction is disabled, and the observers decide which tab becomes checked. The checked flag
 * drives both content visibility and the state_checked drawable state. On detach, observers and
 * content are dropped and the event is set to null, so a later addClickObserver throws.
 */
package fi.fenravo.huutonet.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import fi.fenravo.huutonet.utils.fonts.FontHelper;

import java.util.Observable;
import java.util.Observer;

/**
 * Consumes custom ttf font and acts with Checkable interface
 */
public class TabButton extends BetterButton implements View.OnClickListener, Checkable {

	public class ClickEvent extends Observable {
		/**
		 * setChanged must come first, otherwise notifyObservers does nothing.
		 */
		void fire() {
			setChanged();
			notifyObservers();
		}
		public TabButton getParent() {
			return TabButton.this;
		}
	};
	
	//Checkable interface
	protected boolean checked;
	
	protected ClickEvent clickEvent;
	protected boolean isInteractionEnabled;
	protected View tabContent;
	
	private static final int[] mCheckedStateSet = { android.R.attr.state_checked };
	

	public TabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		checked = false;
		FontHelper.setCustomFont(this, context, attrs); //Sets font according xml config
		// The button is its own click listener; another setOnClickListener call would stop click
		// events.
		setOnClickListener(this);
		clickEvent = new ClickEvent();
		isInteractionEnabled = true;
	}
	
	public void attachContent(View content) {
		tabContent = content;
		// Newly attached content stays hidden until the tab is checked; with null content this
		// only refreshes the drawable state.
		setChecked(false);
	}
	
	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean isChecked) {
		checked = isChecked;
		if (tabContent != null) {
			tabContent.setVisibility(checked ? View.VISIBLE : View.GONE);
		}
		refreshDrawableState();
	}
	
	@Override
	public void toggle() {
		//Not Used
	}
	
	public void addClickObserver(Observer observer) {
		if (clickEvent != null) {
			clickEvent.addObserver(observer);
			return; //success
		}
		throw new NullPointerException();
	}
	
	public void removeAllClickObservers() {
		if (clickEvent != null) {
			clickEvent.deleteObservers();
		}
	}
	
	public void setInteractionEnabled(boolean pInteractionEnabled) {
		isInteractionEnabled = pInteractionEnabled;
	}
	
	@Override
	public void onClick(View v) {
		if (!isInteractionEnabled) {
			return;
		}
		if (clickEvent!= null) {
			clickEvent.fire();
		}
	}

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot for the checked state merged below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, mCheckedStateSet);
        }
        return drawableState;
    }	
	
    /**
     * Drops observers and content references
     */
	@Override
	protected void onDetachedFromWindow() {
		removeAllClickObservers();
		attachContent(null);
		clickEvent = null;
		super.onDetachedFromWindow();
	} 

}
