/*
 * Maps a flat list of main and sub categories to list rows, with an optional title row fixed at
 * position 0. getItemViewType sorts each position into one of four view types; that type picks the
 * layout in getLayoutId and decides in getView whether a recycled row can be reused. getItem and
 * isEnabled apply the same placeholder check, so the title row yields no Category and is disabled.
 */
package fi.fenravo.huutonet.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.model.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryListAdapter extends BaseAdapter {
    private static final String LOG_TAG = "CategoryListAdapter";

    protected static final int PLACEHOLDER_POSITION = 0;
    protected static final int TYPE_EMPTY_CATEGORY = 0;
    protected static final int TYPE_MAIN_CATEGORY = 1;
    protected static final int TYPE_SUB_CATEGORY = 2;
    protected static final int TYPE_TITLE = 3;

    protected final static int VIEW_TYPE_COUNT = 4;

    protected Context context;
    protected LayoutInflater inflater;

    // Holds main categories and sub categories as flattened
    protected List<Category> categories;
    /**
     * True whenever a positive placeholder resource id was given, even if no placeholder was
     * inserted because the list already began with that title; position 0 is then treated as the
     * title row either way.
     */
    protected boolean isPlaceholderSet;

    public CategoryListAdapter(Context context, List<Category> categories,
            int placeholderTextResourceId) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        // The list is copied so that inserting the placeholder does not change the caller's list.
        this.categories = new ArrayList<>(categories);

        if (placeholderTextResourceId > 0) {
            isPlaceholderSet = true;

            Category placeholderCategory = new Category();
            placeholderCategory.title = context.getResources().getString(placeholderTextResourceId);
            placeholderCategory.isMainCategory = false;

            // Inserting only when the first title differs avoids a second title row when the given
            // list already starts with the placeholder.
            if(this.categories.size() == 0 || !this.categories.get(0).
                    title.equals(placeholderCategory.title)) {
                this.categories.add(PLACEHOLDER_POSITION, placeholderCategory);
            }
        }
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final int type = getItemViewType(position);

        ViewHolder viewHolder;
        View view;
        // A recycled row is reused only if its holder was built for the same view type, since each
        // type inflates a different layout.
        if (convertView == null || isOfWrongType(convertView, type)) {
            view = inflater.inflate(getLayoutId(type), null);
            viewHolder = new ViewHolder();
            viewHolder.titleView = (TextView) view.findViewById(R.id.category_title);
            viewHolder.type = type;
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        // Reads the list directly rather than through getItem, so the placeholder row still shows
        // its title even though getItem returns null there.
        Category category = categories.get(position);
        viewHolder.titleView.setText(category.title);
        viewHolder.categoryId = category.id;

        return view;
    }

    private boolean isOfWrongType(View view, int type) {
        return view.getTag() instanceof ViewHolder && ((ViewHolder) view.getTag()).type != type;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPlaceholderSet && position == PLACEHOLDER_POSITION) {
            return TYPE_TITLE;
        }

        // getItem returns null for out-of-range positions, which therefore map to
        // TYPE_EMPTY_CATEGORY.
        Category category = getItem(position);
        final int viewType;
        if (category == null) {
            viewType = TYPE_EMPTY_CATEGORY;
        } else if (category.isMainCategory){
            viewType = TYPE_MAIN_CATEGORY;
        } else {
            viewType = TYPE_SUB_CATEGORY;
        }
        return viewType;

    }

    @Override
    public boolean isEnabled(int position) {
        if (isPlaceholderSet && position == PLACEHOLDER_POSITION) {
            return false;
        }

        // Main categories act as headings and are disabled, while sub categories and empty rows
        // stay enabled.
        return getItemViewType(position) != TYPE_MAIN_CATEGORY;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public Category getItem(int position) {
        if (isPlaceholderSet && position == PLACEHOLDER_POSITION) {
            return null;
        }

        if(position <= -1 || position >= categories.size()) {
            // Out of range position
            return null;
        }

        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    /**
     * Linear scan by category id: for rows [title, id 5, id 7], id 7 gives 2. An id that is not
     * found also gives 0, the same result as a match at position 0.
     */
    public int getItemPosition(int categoryId) {
        for (int position = 0; position < getCount(); position++) {
            Category category = getItem(position);
            if (category != null && categoryId == category.id) {
                return position;
            }
        }
        return 0;
    }

    public int getLayoutId(int type) {
        switch (type) {
            case TYPE_TITLE:
                return R.layout.component_search_list_title;
            case TYPE_MAIN_CATEGORY:
                return R.layout.component_search_list_main_category;
            case TYPE_EMPTY_CATEGORY:
            case TYPE_SUB_CATEGORY:
            default:
                return R.layout.component_search_list_section_category;
        }
    }

    /**
     * Must cover every value getItemViewType can return, 0 to 3.
     */
    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    public static class ViewHolder {
        public int type;
        public int categoryId;
        public TextView titleView;
    }
}
