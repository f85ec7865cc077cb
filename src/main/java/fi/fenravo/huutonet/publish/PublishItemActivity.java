/*
 * Drives the first step of publishing an item: a long form whose fields are shown, hidden and
 * enabled by listeners as the user picks a category, a sale method, a duration mode and delivery
 * methods. onCreate binds every view, sets defaults and branches on whether the current user is a
 * plus user. It then wires the listeners, and the order in which they are attached decides which
 * defaults fire callbacks. On preview the form is checked by FormValidator and, if valid, handed
 * to the shared ItemPublisher, which can read it back through createItemFromForm and report server
 * errors through showServerSideValidationError. Listeners and the config observer registered here
 * are released in onDetachedFromWindow.
 */
package fi.fenravo.huutonet.publish;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;

import fi.fenravo.huutonet.ActionBarActivity;
import fi.fenravo.huutonet.BaseActivity;
import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.ServerConfigManager;
import fi.fenravo.huutonet.TutorialManager;
import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.exeptions.FieldValidationException;
import fi.fenravo.huutonet.model.Category;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.User;
import fi.fenravo.huutonet.ui.component.CheckBoxGroup;
import fi.fenravo.huutonet.ui.component.CurrencyField;
import fi.fenravo.huutonet.ui.component.DateTimeSpinner;
import fi.fenravo.huutonet.ui.component.DynamicFormLabel;
import fi.fenravo.huutonet.ui.component.DynamicRadioGroup;
import fi.fenravo.huutonet.ui.component.FormSpinner;
import fi.fenravo.huutonet.ui.component.LimitedTextField;
import fi.fenravo.huutonet.ui.component.PublishItemBreadCrumb;

import java.util.List;

import org.joda.time.DateTime;

import rx.Observer;

public class PublishItemActivity extends BaseActivity implements ActionBarActivity {

    private static final String LOG_TAG = PublishItemActivity.class.getSimpleName();

    /**
     * Starts the form with SINGLE_TOP plus REORDER_TO_FRONT, so an existing instance in the task
     * is brought forward instead of a new one being stacked, and a half-filled form keeps its
     * state.
     */
    static void launch(Context context) {
        Intent intent = new Intent(context, PublishItemActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }
    /*
     ******************************************************************
     * Views
     ******************************************************************
     */
    private PublishItemBreadCrumb breadcrumb;
    private ImagesUploader imagesUploader;
    private LimitedTextField title;
    private FormSpinner sectionCategory;
    private TextView subCategoryLabel;
    private FormSpinner subCategory;
    private EditText description;
    private EditText postalCode;
    private CheckBox postalCodeDisabled;
    private DynamicFormLabel saleMethodLabel;
    private DynamicRadioGroup saleMethod;
    private View buyNowContainer;
    private CurrencyField buyNowPrice;
    private View auctionPricesContainer;
    private CurrencyField startingPrice;
    private CurrencyField minIncrease;
    private View minIncreaseContainer;
    private CurrencyField minimumPrice;
    private View minimumPriceContainer;
    private DynamicFormLabel durationLabel;
    private RadioButton openDaysRadio;
    private RadioButton openDatesRadio;
    private CheckBox offersAllowed;
    private EditText openDays;
    private TextView openDaysLabel;
    private TextView listingTimeLabel;
    private TextView closingTimeLabel;
    private View openDates;
    private DateTimeSpinner listingTime;
    private DateTimeSpinner closingTime;
    private View optionalFieldsHeader;
    private View optionalFields;
    private View expander;
    private View collapser;
    private DynamicFormLabel conditionLabel;
    private FormSpinner condition;
    private CheckBoxGroup deliveryMethods;
    private View deliveryPriceDropdown;
    private CurrencyField deliveryPrice;
    private EditText termsOfDelivery;
    private CheckBoxGroup paymentMethods;
    private EditText termsOfPayments;
    private Button previewButton;
    private Button cancelButton;
    private TextView rotateHint;
    /**
     * Holds the last sticky alert shown, so it can be cancelled when preview proceeds or when the
     * window detaches.
     */
    private AppMsg appMsg;

    /**
     * Registered with ServerConfigManager in onCreate and unregistered in onDetachedFromWindow; it
     * refills the section spinner when categories arrive.
     */
    private CategoriesObserver categoryObserver;
    /**
     * Holds the section spinner's adapter. CategoriesObserver can replace it, so selection lookups
     * must read this field and not an older reference.
     */
    private CategoryDropdownAdapter categoryAdapter;
    /**
     * Read once in onCreate from the current user; the sale method listener also uses it to decide
     * whether the minimum increase field appears.
     */
    private boolean isPlusUser;
    /**
     * Kept so that exactly this watcher can be removed from openDays on detach.
     */
    private OpenDaysFieldTypingListener openDaysFieldTypingListener;
    private View pricingDropdown;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_item);


        breadcrumb = (PublishItemBreadCrumb) findViewById(R.id.item_breadcrumb);
        imagesUploader = (ImagesUploader) findViewById(R.id.images_uploader);
        title = (LimitedTextField) findViewById(R.id.item_title);
        sectionCategory = (FormSpinner) findViewById(R.id.item_section_category);
        subCategoryLabel = (TextView) findViewById(R.id.sub_category_label);
        subCategory = (FormSpinner) findViewById(R.id.item_sub_category);
        description = (EditText) findViewById(R.id.item_description);
        postalCode = (EditText) findViewById(R.id.item_postal_code);
        postalCodeDisabled = (CheckBox) findViewById(R.id.item_postal_code_disabled);
        pricingDropdown = findViewById(R.id.pricing_dropdown);
        saleMethodLabel = (DynamicFormLabel) findViewById(R.id.sale_method_label);
        saleMethod = (DynamicRadioGroup) findViewById(R.id.item_sale_method);
        offersAllowed = (CheckBox) findViewById(R.id.item_offers_allowed);
        buyNowContainer = findViewById(R.id.buy_now_container);
        buyNowPrice = (CurrencyField) findViewById(R.id.item_buy_now_price);
        auctionPricesContainer = findViewById(R.id.auction_prices_container);
        startingPrice = (CurrencyField) findViewById(R.id.item_starting_price);
        minIncreaseContainer = findViewById(R.id.minimum_increase_container);
        minIncrease = (CurrencyField) findViewById(R.id.item_minimum_increase);
        minimumPriceContainer = findViewById(R.id.minimum_price_container);
        minimumPrice = (CurrencyField) findViewById(R.id.item_minimum_price);
        durationLabel = (DynamicFormLabel) findViewById(R.id.duration_label);
        openDaysRadio = (RadioButton) findViewById(R.id.open_days_radio);
        openDatesRadio = (RadioButton) findViewById(R.id.open_dates_radio);
        openDays = (EditText) findViewById(R.id.item_open_days);
        openDaysLabel = (TextView) findViewById(R.id.open_days_label);
        listingTimeLabel = (TextView) findViewById(R.id.listing_time_label);
        closingTimeLabel = (TextView) findViewById(R.id.closing_time_label);
        openDates = findViewById(R.id.open_dates);
        listingTime = (DateTimeSpinner) findViewById(R.id.listing_time);
        closingTime = (DateTimeSpinner) findViewById(R.id.closing_time);
        optionalFieldsHeader = findViewById(R.id.optional_fields_header);
        optionalFields = findViewById(R.id.optional_fields);
        expander = findViewById(R.id.expander);
        collapser = findViewById(R.id.collapser);
        conditionLabel = (DynamicFormLabel) findViewById(R.id.condition_label);
        condition = (FormSpinner) findViewById(R.id.item_condition);
        deliveryMethods = (CheckBoxGroup) findViewById(R.id.item_delivery_method);
        deliveryPriceDropdown = findViewById(R.id.delivery_price_dropdown);
        deliveryPrice = (CurrencyField) findViewById(R.id.delivery_price);
        termsOfDelivery = (EditText) findViewById(R.id.terms_of_delivery);
        paymentMethods = (CheckBoxGroup) findViewById(R.id.item_payment_method);
        termsOfPayments = (EditText) findViewById(R.id.terms_of_payment);
        previewButton = (Button) findViewById(R.id.item_continue_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        rotateHint = (TextView) findViewById(R.id.rotate_hint);

        TutorialManager.showHintRotate(this, rotateHint);

        // Pricing stays hidden until a sale method is chosen, and the delivery price until a
        // shipping-type delivery method is checked; the optional section starts collapsed with its
        // expander shown.
        pricingDropdown.setVisibility(View.GONE);
        deliveryPriceDropdown.setVisibility(View.GONE);
        expander.setVisibility(View.VISIBLE);
        collapser.setVisibility(View.GONE);
        optionalFields.setVisibility(View.GONE);

        // Requires a current user; the zip, the image limit and the open-day maximums below all
        // come from it.
        User user = UserManager.getInstance().getCurrentUser();
        isPlusUser = user.isHuutoPlusUser();

        categoryObserver = new CategoriesObserver();
        ServerConfigManager.getInstance().registerConfigObserver(categoryObserver);

        // Starts with whatever categories the config manager already holds; if that is only the
        // empty option, CategoriesObserver swaps in the real list later.
        categoryAdapter = new CategoryDropdownAdapter(this, ServerConfigManager.getInstance().getMainAndSectionCategories());
        sectionCategory.setAdapter(categoryAdapter);
        sectionCategory.setOnItemSelectedListener(new OnCategorySelectedListener());
        sectionCategory.setFocusable(true);
        sectionCategory.setEnabled(true);
        // Sub category list is initialized to empty and populated once user selects category
        subCategory.setAdapter(new CategoryDropdownAdapter(this));
        condition.setAdapter(new ConditionListAdapter(this));
        saleMethod.setAdapter(new SaleMethodListAdapter(this));
        saleMethod.setOnCheckedChangeListener(new OnSaleMethodSelectedListener());
        // This is a default only: the sale method listener resets both the visibility and the
        // checked state once a method is picked.
        offersAllowed.setChecked(true);
        // The default range runs from now to one day later; it only matters when the open-dates
        // mode is used.
        listingTime.setDateTime(DateTime.now());
        closingTime.setDateTime(DateTime.now().plusDays(1));
        // Set before the text watcher is attached further down, so it triggers no label update;
        // that comes from the explicit updateOpenDaysLabels call.
        openDays.setText("3");
        postalCode.setText(user.getZip());
        // Set before its listener is attached, so no callback runs and the prefilled zip is not
        // cleared.
        postalCodeDisabled.setChecked(false);
        postalCodeDisabled.setOnCheckedChangeListener(new OnPostalCodeDisabledListener());
        // Attached before setChecked below, so that call runs this listener.
        openDaysRadio.setOnCheckedChangeListener(new OnOpenDaysCheckedListener());
        openDatesRadio.setOnCheckedChangeListener(new OnOpenDatesCheckedListener());


        // Both branches hide the date range mode and use a day count. They differ only in that
        // non-plus users lose the minimum increase field here, while plus users keep it.
        if (isPlusUser) {
            imagesUploader.setMaxAmount(user.userConfig.getImagesMax());

            minimumPriceContainer.setVisibility(View.GONE);

            openDates.setVisibility(View.GONE);
            // The open-days listener is already attached, so this runs it: openDays is enabled,
            // openDatesRadio is unchecked and both date spinners are disabled.
            openDaysRadio.setChecked(true);
            openDaysRadio.setVisibility(View.GONE);
            listingTimeLabel.setVisibility(View.VISIBLE);
            closingTimeLabel.setVisibility(View.VISIBLE);

            openDaysFieldTypingListener = new OpenDaysFieldTypingListener();
            openDays.addTextChangedListener(openDaysFieldTypingListener);
            // Fills the start and end labels for the default of 3 days straight away.
            updateOpenDaysLabels();

            // Until a sale method is picked, the maximum shown is the auction one; the sale method
            // listener replaces it with the maximum for the chosen method.
            openDaysLabel.setText(Html.fromHtml(
                    String.format(
                            getString(R.string.days_with_max),
                            user.userConfig.getOpenDaysMax("auction"))
            ));

        } else {
            imagesUploader.setMaxAmount(user.userConfig.getImagesMax());
            minIncreaseContainer.setVisibility(View.GONE);
            minimumPriceContainer.setVisibility(View.GONE);

            openDates.setVisibility(View.GONE);
            openDaysRadio.setChecked(true);
            openDaysRadio.setVisibility(View.GONE);
            listingTimeLabel.setVisibility(View.VISIBLE);
            closingTimeLabel.setVisibility(View.VISIBLE);

            openDaysFieldTypingListener = new OpenDaysFieldTypingListener();
            openDays.addTextChangedListener(openDaysFieldTypingListener);
            updateOpenDaysLabels();

            openDaysLabel.setText(Html.fromHtml(
                    String.format(
                            getString(R.string.days_with_max),
                            user.userConfig.getOpenDaysMax("auction"))
            ));
        }


        // Toggles the optional section by its current visibility and swaps expander and collapser,
        // so exactly one of the two shows.
        optionalFieldsHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optionalFields.getVisibility() == View.GONE) {
                    optionalFields.setVisibility(View.VISIBLE);
                    collapser.setVisibility(View.VISIBLE);
                    expander.setVisibility(View.GONE);
                } else {
                    optionalFields.setVisibility(View.GONE);
                    collapser.setVisibility(View.GONE);
                    expander.setVisibility(View.VISIBLE);
                }
            }
        });

        // Only delivery methods get a listener; payment choices cause no other form changes.
        deliveryMethods.setAdapter(new DeliveryMethodListAdapter(this));
        deliveryMethods.setOnCheckedListener(new OnDeliveryMethodCheckedListener());

        paymentMethods.setAdapter(new PaymentMethodListAdapter(this));

        previewButton.setOnClickListener(new OnPreviewAction());
        cancelButton.setOnClickListener(new OnCancelAction());

        // Marks breadcrumb step 1 as active.
        breadcrumb.setActive(1);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with request code 100 go to the images uploader, together with their result
        // code; all other results are ignored.
        if (imagesUploader != null && requestCode == 100) {
            imagesUploader.onPhotoSelected(data, resultCode);
        }
    }

    @Override
    protected void onResume() {
        // Focus returns to the title each time the screen resumes.
        title.requestFocus();
        super.onResume();
    }

    /**
     * Reads the current state of every form view, plus the uploaded image URIs, into an Item
     * through FormHelper; no validation happens here.
     */
    public Item createItemFromForm() {
        return FormHelper.createItem(title, description, postalCode, postalCodeDisabled,
                buyNowPrice, minimumPrice, startingPrice, minIncrease,
                openDaysRadio, openDatesRadio, openDays, listingTime, closingTime,
                sectionCategory, subCategory, condition, saleMethod, offersAllowed,
                deliveryMethods, deliveryPrice, termsOfDelivery, paymentMethods,
                termsOfPayments, imagesUploader.getImageUriList()
        );
    }

    /**
     * Returns whether FormValidator accepts the form. The condition, sale method and duration
     * labels are passed as well, so the validator can act on them too.
     */
    private boolean validate() {
        return FormValidator.validateItem(this, title, description, postalCode, postalCodeDisabled,
                buyNowPrice, minimumPrice, startingPrice, minIncrease,
                openDaysRadio, openDatesRadio, openDays, listingTime, closingTime,
                sectionCategory, subCategory, condition, conditionLabel, saleMethod, saleMethodLabel, durationLabel,
                deliveryMethods, deliveryPrice, termsOfDelivery, paymentMethods, termsOfPayments
        );
    }

    /**
     * A FieldValidationException is set on the field it names, searched from the activity's
     * content root. If setError reports that it was not shown, or if the throwable is of any other
     * type, the message appears as a sticky alert that stays until cancelled.
     */
    public void showServerSideValidationError(Throwable e) {
        if (e instanceof FieldValidationException) {
            FieldValidationException validationEx = (FieldValidationException) e;
            boolean shown = FormValidator.setError(this.findViewById(android.R.id.content),
                                                   validationEx.getField(),
                                                   validationEx.getMessage()
                                                  );
            if (!shown) {
                appMsg = AppMsg.makeText(this, validationEx.getMessage(), new AppMsg.Style(AppMsg.LENGTH_STICKY, R.color.alert));
                appMsg.show();
            }
        }
        else {
            appMsg = AppMsg.makeText(this, e.getMessage(), new AppMsg.Style(AppMsg.LENGTH_STICKY, R.color.alert));
            appMsg.show();
        }

    }

    /**
     * An empty day field counts as 0, so both labels then show the current time; for "3" the end
     * label reads now plus three days. Both times are recomputed from now on every call.
     */
    private void updateOpenDaysLabels() {
        int openDaysCount = openDays.getText().toString().isEmpty()
                ? 0
                : Integer.parseInt(openDays.getText().toString());

        listingTimeLabel.setText(getResources().getString(R.string.starts) + ' '
                + DateTime.now().toString("dd.MM. 'klo' HH:mm"));

        closingTimeLabel.setText(getResources().getString(R.string.ends) + ' '
                + DateTime.now().plusDays(openDaysCount).toString("dd.MM. 'klo' HH:mm")
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Clears each listener set in onCreate, removes the day-field watcher and cancels any sticky
     * alert; each view is null-checked before use.
     */
    @Override
    public void onDetachedFromWindow() {
        if (sectionCategory != null) { sectionCategory.setOnItemSelectedListener(null); }
        if (saleMethod != null) { saleMethod.setOnCheckedChangeListener(null); }
        if (openDaysRadio != null) { openDaysRadio.setOnCheckedChangeListener(null); }
        if (openDatesRadio != null) { openDatesRadio.setOnCheckedChangeListener(null); }
        if (openDays != null && openDaysFieldTypingListener != null) {
            openDays.removeTextChangedListener(openDaysFieldTypingListener);
        }
        if (optionalFieldsHeader != null) { optionalFieldsHeader.setOnClickListener(null); }
        if (deliveryMethods != null) { deliveryMethods.setOnCheckedListener(null); }
        if (previewButton != null) { previewButton.setOnClickListener(null); }
        if (cancelButton != null) { cancelButton.setOnClickListener(null); }
        if (appMsg != null) { appMsg.cancel(); }

        // Pairs with the registration in onCreate, so the config manager stops delivering
        // categories to this activity.
        ServerConfigManager.getInstance().unregisterConfigObserver(categoryObserver);

        super.onDetachedFromWindow();
    }

    @Override
    public int getActivityActionBarMenuItemId() {
        return R.id.menu_action_publish_item;
    }

    /**
     * Hides the keyboard first. Only when validation passes does it cancel any leftover alert and
     * ask the shared ItemPublisher to preview from this activity; otherwise nothing more happens
     * here.
     */
    private class OnPreviewAction implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            FormHelper.hideKeyboard(PublishItemActivity.this);
            if (validate()) {
                if (appMsg != null) { appMsg.cancel(); }
                ItemPublisher.getInstance().previewItem(PublishItemActivity.this);
            }
        }
    }

    /**
     * Cancels the pending publish in ItemPublisher before closing the form.
     */
    private class OnCancelAction implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ItemPublisher.getInstance().cancel();
            PublishItemActivity.this.finish();
        }
    }

    public class OnCategorySelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // The lookup goes through the current categoryAdapter field, which CategoriesObserver
            // replaces together with the spinner's adapter, and a null entry stops here. Only a
            // non-main category fills and reveals the sub category spinner; picking a main
            // category leaves the sub category spinner and its label as they were.
            Category cat = categoryAdapter.getItem(pos);
            if (cat == null) { return; }
            if (!cat.isMainCategory) {
                subCategory.setAdapter(new CategoryDropdownAdapter(PublishItemActivity.this,
                                                                   cat.getSubCategories()
                                                                  ));
                subCategoryLabel.setVisibility(View.VISIBLE);
                subCategory.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
            // Do nothing.
        }
    }

    /**
     * Refreshes the start and end labels after every edit of the day count; the other two
     * callbacks are left empty.
     */
    private class OpenDaysFieldTypingListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            updateOpenDaysLabels();
        }
    }

    /**
     * Checking the box disables and clears the postal code. Unchecking it re-enables the field and
     * restores the current user's zip, replacing whatever was typed before.
     */
    private class OnPostalCodeDisabledListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            postalCode.setEnabled(!isChecked);
            User user = UserManager.getInstance().getCurrentUser();
            postalCode.setText(isChecked ? "" : user.getZip());
        }
    }

    /**
     * Receives category lists from the config manager and ignores completion and errors.
     */
    private class CategoriesObserver implements Observer<List<Category>> {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onNext(List<Category> categories) {
            Log.d(LOG_TAG, "CategoriesObserver curr ount: " + categoryAdapter.getCount());
            // The list is applied only while the section adapter holds at most one entry, the
            // empty option. Once real categories are shown, later updates do not reset the user's
            // selection.
            if (categoryAdapter.getCount() <= 1) { // It contains only empty option
                categoryAdapter = new CategoryDropdownAdapter(PublishItemActivity.this, categories);
                sectionCategory.setAdapter(categoryAdapter);
                sectionCategory.invalidate();
            }
        }
    }

    private class OnSaleMethodSelectedListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            // Only a DynamicRadioGroup is handled, since the FormHelper checks below read the
            // chosen method from that type.
            if (!(radioGroup instanceof DynamicRadioGroup)) { return; }
            // Picking any method reveals the pricing section that onCreate hid.
            pricingDropdown.setVisibility(View.VISIBLE);

            DynamicRadioGroup group = (DynamicRadioGroup) radioGroup;

            // Replaces the auction maximum set in onCreate with the maximum for the chosen sale
            // method.
            User user = UserManager.getInstance().getCurrentUser();
            openDaysLabel.setText(Html.fromHtml(
                    String.format(
                            getString(R.string.days_with_max),
                            user.userConfig.getOpenDaysMax(FormHelper.getSaleMethod(group)))
            ));

            // Buy-now and hybrid show the buy-now price and the offers checkbox, and auction and
            // hybrid show the auction prices. For example, switching from hybrid to auction hides
            // the buy-now price and hides and unchecks offers.
            if (FormHelper.isBuyNow(group) || FormHelper.isHybrid(group)) {
                buyNowContainer.setVisibility(View.VISIBLE);
            } else {
                buyNowContainer.setVisibility(View.GONE);
            }

            boolean isOffersAllowed = FormHelper.isBuyNow(group) ||
                                      FormHelper.isHybrid(group);
            offersAllowed.setVisibility(isOffersAllowed ? View.VISIBLE : View.GONE);
            offersAllowed.setChecked(isOffersAllowed);

            // Minimum price stays hidden on every path. Here the minimum increase field is made
            // visible only for plus users; non-plus users keep it hidden from onCreate.
            if (FormHelper.isAuction(group) || FormHelper.isHybrid(group)) {
                auctionPricesContainer.setVisibility(View.VISIBLE);
                if (isPlusUser) {
                    minimumPriceContainer.setVisibility(View.GONE);
                    minIncreaseContainer.setVisibility(View.VISIBLE);
                }
            } else {
                auctionPricesContainer.setVisibility(View.GONE);
                minimumPriceContainer.setVisibility(View.GONE);
            }


            // Opens the keyboard on the first price to fill: the buy-now price for a pure buy-now
            // sale, and otherwise the starting price, which covers hybrid too.
            if (FormHelper.isBuyNow(group) && !FormHelper.isHybrid(group)) {
                FormHelper.openKeyboard(PublishItemActivity.this, buyNowPrice);
            } else {
                FormHelper.openKeyboard(PublishItemActivity.this, startingPrice);
            }
        }
    }

    /**
     * Acts only when checked. The two radios are kept exclusive by hand: unchecking the other
     * radio fires its listener with false, which does nothing, so the two listeners cannot loop.
     */
    private class OnOpenDatesCheckedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (b) {
                listingTime.setEnabled(true);
                closingTime.setEnabled(true);

                openDaysRadio.setChecked(false);
                openDays.setEnabled(false);
            }
        }
    }

    /**
     * Mirror of the open-dates listener: the day count is enabled and the date spinners are
     * disabled.
     */
    private class OnOpenDaysCheckedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (b) {
                openDays.setEnabled(true);

                openDatesRadio.setChecked(false);
                listingTime.setEnabled(false);
                closingTime.setEnabled(false);

            }
        }
    }

    private class OnDeliveryMethodCheckedListener implements CheckBoxGroup.OnCheckedListener {
        @Override
        public void onChecked(CheckBox cb, boolean isChecked) {
            List methods = deliveryMethods.getSelectedItems();
            // If any of the four listed keys is among the selected delivery methods, the delivery
            // price is shown and the keyboard opens on it. Otherwise the price is hidden again,
            // though the text it holds stays.
            if (methods.contains("shipment") ||
                methods.contains("itella") ||
                methods.contains("matkahuolto") ||
                methods.contains("huutopaketti")) {

                deliveryPriceDropdown.setVisibility(View.VISIBLE);
                FormHelper.openKeyboard(PublishItemActivity.this, deliveryPrice);
            } else {
                deliveryPriceDropdown.setVisibility(View.GONE);
            }
        }
    }
}
