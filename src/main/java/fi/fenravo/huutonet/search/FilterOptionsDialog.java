/*
 * A dialog for editing search filters. onCreate fills each spinner with an adapter built from
 * ServerConfigManager data, then copies the given FilterOptions into the widgets. Apply reads the
 * widgets into a new FilterOptions, reports it through the listener and dismisses. Cancel reports
 * a cancel and dismisses. Reset clears the options object in place, so the caller's instance is
 * changed, and reloads the widgets. The section spinner's selection listener rebuilds the
 * sub-category list whenever a section is chosen.
 */
package fi.fenravo.huutonet.search;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.ServerConfigManager;
import fi.fenravo.huutonet.analytics.Analytics;
import fi.fenravo.huutonet.model.Category;
import fi.fenravo.huutonet.model.Region;
import fi.fenravo.huutonet.publish.CategoryDropdownAdapter;
import fi.fenravo.huutonet.publish.ConditionListAdapter;
import fi.fenravo.huutonet.publish.KeyValuePair;
import fi.fenravo.huutonet.ui.component.CurrencyField;
import fi.fenravo.huutonet.ui.component.FontIcon;
import fi.fenravo.huutonet.ui.component.FormSpinner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class FilterOptionsDialog extends Dialog {
    private EditText query;
    private FormSpinner sortBy;
    private FormSpinner sectionCategory;
    private CategoryDropdownAdapter categoryAdapter;
    private FormSpinner subCategory;
    private FormSpinner region;
    private FormSpinner condition;
    private CurrencyField priceMin;
    private CurrencyField priceMax;
    private View sellerContainer;
    private TextView seller;
    /**
     * At first this is the caller's object; ResetFilterAction resets it in place, and
     * ApplyFilterAction replaces it with the freshly read one.
     */
    private FilterOptions options;

    private OnDialogFinishedListener onDialogFinishedListener;

    FilterOptionsDialog(Context context, FilterOptions options) {
        super(context, R.style.ModalDialogAnimation);
        this.options = options;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_search_filters);

        sortBy = (FormSpinner) findViewById(R.id.sort_by);
        sectionCategory = (FormSpinner) findViewById(R.id.section_category);
        subCategory = (FormSpinner) findViewById(R.id.sub_category);
        region = (FormSpinner) findViewById(R.id.region);
        condition = (FormSpinner) findViewById(R.id.condition);
        query = (EditText) findViewById(R.id.query);
        sellerContainer = findViewById(R.id.seller_container);
        seller = (TextView) findViewById(R.id.seller);
        priceMin = (CurrencyField) findViewById(R.id.price_min);
        priceMax = (CurrencyField) findViewById(R.id.price_max);
        Button apply = (Button) findViewById(R.id.button_apply);
        FontIcon cancel = (FontIcon) findViewById(R.id.button_close);
        FontIcon reset = (FontIcon) findViewById(R.id.button_reset);

        sortBy.setAdapter(new SortOptionsListAdapter(getContext()));

        // getCategories puts an "All" entry with id -1 at index 0, so choosing it gives
        // secCategory -1 and isFilterSet treats that as unset.
        categoryAdapter = new CategoryDropdownAdapter(getContext(), getCategories(ServerConfigManager.getInstance().getMainAndSectionCategories()));
        sectionCategory.setAdapter(categoryAdapter);
        sectionCategory.setOnItemSelectedListener(new OnCategorySelectedListener());
        sectionCategory.setFocusable(true);
        sectionCategory.setEnabled(true);

        subCategory.setAdapter(new CategoryDropdownAdapter(getContext()));

        List<Region> regions = ServerConfigManager.getInstance().getRegions();

        region.setAdapter(new RegionsListAdapter(getContext(), regions));

        condition.setAdapter(new ConditionListAdapter(getContext()));

        apply.setOnClickListener(new ApplyFilterAction());
        cancel.setOnClickListener(new CancelDialogAction());
        reset.setOnClickListener(new ResetFilterAction());
        // Must run after every adapter is set, because it reads the adapters back by casting them
        // to their concrete types.
        setFilterOptionsToUI(options);
        Analytics.sendSearchFiltersViewedEvent(getContext());
    }

    private void setFilterOptionsToUI(FilterOptions options) {
        // Without stored options the widgets keep whatever onCreate gave them.
        if (options == null) return;

        SortOptionsListAdapter sortOptionsListAdapter = (SortOptionsListAdapter) sortBy.getAdapter();
        if (!Strings.isNullOrEmpty(options.sortBy)) {
            sortBy.setSelection(sortOptionsListAdapter.getItemPosition(options.sortBy));
        } else {
            // When no sort is stored, the same adapter is set again instead of making a selection.
            // The region and condition spinners below do the same.
            sortBy.setAdapter(sortOptionsListAdapter);
        }

        if (!Strings.isNullOrEmpty(options.query)) {
            query.setText(options.query);
        } else {
            query.setText("");
        }

        if (options.secCategory > 0) {
            // The category is dereferenced without a null check, so a section id must exist in the
            // server category tree.
            Category category = ServerConfigManager.getInstance().getCategories().findCagetoryById(options.secCategory);

            CategoryDropdownAdapter adapter = (CategoryDropdownAdapter) sectionCategory.getAdapter();
            sectionCategory.setSelection(adapter.getItemPosition(category.id));

            // This list has no "All" entry. OnCategorySelectedListener builds one with it when it
            // handles a section selection.
            subCategory.setAdapter(new CategoryDropdownAdapter(getContext(), category.getSubCategories()));
        } else {
            sectionCategory.setAdapter(categoryAdapter);
            subCategory.setAdapter(new CategoryDropdownAdapter(getContext()));
        }

        if (options.subCategory > 0) {
            // Picks the stored sub-category from whichever sub-category adapter is current.
            CategoryDropdownAdapter adapter = (CategoryDropdownAdapter) subCategory.getAdapter();
            subCategory.setSelection(adapter.getItemPosition(options.subCategory));
        }

        RegionsListAdapter regionListAdapter = (RegionsListAdapter) region.getAdapter();
        if (!Strings.isNullOrEmpty(options.region)) {
            region.setSelection(regionListAdapter.getItemPosition(options.region));
        } else {
            region.setAdapter(regionListAdapter);
        }

        ConditionListAdapter conditionListAdapter = (ConditionListAdapter) condition.getAdapter();
        if (!Strings.isNullOrEmpty(options.condition)) {
            condition.setSelection(conditionListAdapter.getItemPosition(options.condition));
        } else {
            condition.setAdapter(conditionListAdapter);
        }

        if (options.priceMin > 0) {
            // The plain string prints 25 as "25.0" and 10000000 without an exponent.
            priceMin.setText(BigDecimal.valueOf(options.priceMin).toPlainString());
        } else {
            priceMin.setText("");
        }

        // The Double.MAX_VALUE sentinel from reset is shown as an empty field, not as a huge
        // number.
        if (options.priceMax > 0 && options.priceMax != Double.MAX_VALUE) {
            priceMax.setText(BigDecimal.valueOf(options.priceMax).toPlainString());
        } else {
            priceMax.setText("");
        }

        if (!Strings.isNullOrEmpty(options.seller)) {
            seller.setText(options.seller);
            // The seller row is shown only while a seller filter is present, so it cannot be typed
            // in when empty.
            sellerContainer.setVisibility(View.VISIBLE);
        } else {
            seller.setText("");
            sellerContainer.setVisibility(View.GONE);
        }
    }

    private FilterOptions getFilterOptionsFromUI() {
        // Builds a fresh object instead of editing the stored one, so Apply hands the listener a
        // new instance.
        FilterOptions options = new FilterOptions();

        KeyValuePair sortValue = (KeyValuePair) sortBy.getSelectedItem();
        if (sortValue != null) {
            options.sortBy = sortValue.key;
        }

        if (!Strings.isNullOrEmpty(query.getText().toString())) {
            options.query = query.getText().toString();
        }

        Category mainCategory = (Category) sectionCategory.getSelectedItem();
        if (mainCategory != null) {
            // Choosing "All" stores its id of -1, not 0.
            options.secCategory = mainCategory.id;
        } else {
            options.secCategory = 0;
        }

        Category subCategoryValue = (Category) subCategory.getSelectedItem();
        if (subCategoryValue != null) {
            options.subCategory = subCategoryValue.id;
        } else {
            options.subCategory = 0;
        }

        KeyValuePair conditionValue = (KeyValuePair) condition.getSelectedItem();
        // A "choose" entry counts as no condition and maps to null.
        if (conditionValue != null && !"choose".equals(conditionValue.key)) {
            options.condition = conditionValue.key;
        } else {
            options.condition = null;
        }

        Region regionValue = (Region) region.getSelectedItem();
        if (conditionValue != null && regionValue != null) {
            options.region = regionValue.value;
        } else {
            options.region = null;
        }

        if (!Strings.isNullOrEmpty(priceMin.getText().toString())) {
            // Non-empty text that getDouble cannot turn into a number falls back to 0, the same as
            // an empty field.
            options.priceMin = priceMin.getDouble() != null ? priceMin.getDouble() : 0;
        } else {
            options.priceMin = 0;
        }

        if (!Strings.isNullOrEmpty(priceMax.getText().toString())) {
            // An empty or unparsable maximum becomes Double.MAX_VALUE, which both isFilterSet and
            // setFilterOptionsToUI treat as no limit.
            options.priceMax = priceMax.getDouble() != null ? priceMax.getDouble() : Double.MAX_VALUE;
        } else {
            options.priceMax = Double.MAX_VALUE;
        }

        if (!Strings.isNullOrEmpty(seller.getText().toString())) {
            options.seller = seller.getText().toString();
        } else {
            options.seller = null;
        }

        return options;
    }

    void setOnDialogFinishedListener(OnDialogFinishedListener onDialogFinishedListener) {
        this.onDialogFinishedListener = onDialogFinishedListener;
    }

    /**
     * Copies the list so the source from ServerConfigManager is left unchanged, then puts a
     * synthetic "All" category with id -1 at index 0.
     */
    private List<Category> getCategories(List<Category> categories) {
        List<Category> all = new ArrayList(categories);
        Category cate = new Category();
        cate.id = -1;
        cate.title = getContext().getResources().getString(R.string.all);
        all.add(0, cate);
        return all;
    }

    public interface OnDialogFinishedListener {
        void onCancel();
        void onSuccess(FilterOptions filterOptions);
    }

    public class OnCategorySelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView parent, View view, int position, long id) {
            Category cat = categoryAdapter.getItem(position);
            // Categories flagged as main categories leave the sub-category list unchanged; any
            // other choice rebuilds it with an "All" entry first.
            if (cat != null && !cat.isMainCategory) {
                subCategory.setAdapter(new CategoryDropdownAdapter(getContext(), getCategories(cat.getSubCategories())));
                // Reselects the stored sub-category, which restores a saved sub-category once its
                // section's list is rebuilt.
                if (options.subCategory > 0) {
                    CategoryDropdownAdapter adapter = (CategoryDropdownAdapter) subCategory.getAdapter();
                    subCategory.setSelection(adapter.getItemPosition(options.subCategory));
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    private class CancelDialogAction implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (onDialogFinishedListener != null) {
                onDialogFinishedListener.onCancel();
            }
            dismiss();
        }
    }

    private class ApplyFilterAction implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Reading the widgets replaces the stored options, so Reset later clears this new
            // object, not the caller's original.
            options = getFilterOptionsFromUI();

            if (onDialogFinishedListener != null) {
                onDialogFinishedListener.onSuccess(options);
            }
            dismiss();
        }
    }

    private class ResetFilterAction implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Changes the shared object in place and reloads the widgets from it; nothing is
            // reported to the listener until Apply is pressed.
            options.reset();
            setFilterOptionsToUI(options);
        }
    }
}
