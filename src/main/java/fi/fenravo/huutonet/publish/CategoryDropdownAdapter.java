package fi.fenravo.huutonet.publish;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.model.Category;
import fi.fenravo.huutonet.ui.CategoryListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Category spinner adapter whose position 0 is the 'choose' placeholder. It shows in the closed
 * spinner but is hidden in the open list.
 */
public class CategoryDropdownAdapter extends CategoryListAdapter {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = CategoryDropdownAdapter.class.getSimpleName();

	public CategoryDropdownAdapter(Context p_context, List<Category> p_categories) {
		super(p_context, p_categories, R.string.choose);
	}

	public CategoryDropdownAdapter(Context p_context) {
		super(p_context, new ArrayList<Category>(), R.string.choose);
	}

	// The first item is the 'choose' placeholder; it is hidden in the drop down.
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			// A GONE Space takes no room in the list.
			View v = new Space(context); // use custom View
			v.setVisibility(View.GONE);
			return v;
		} else {
			// Passing null instead of convertView forces a fresh view. A recycled view could be
			// the hidden Space built for position 0.
			return super.getDropDownView(position, null, parent); // use default
														// view
		}
	}

	// The category rows after the placeholder use the category layout
	@Override
	public int getLayoutId(int type) {
		// Called with the row's view type; the placeholder row is TYPE_TITLE.
		switch (type) {
			case TYPE_MAIN_CATEGORY:
			case TYPE_SUB_CATEGORY:
				return R.layout.component_formspinner_category;
			default:
				return R.layout.component_formspinner_item;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

}
