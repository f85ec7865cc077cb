/*
 * Summary tab of an item. It fills labelled text rows (number, category, condition, quantity,
 * payment, delivery, location) from an Item through format strings rendered as HTML, and passes
 * the item to the seller info and listing time views. It also keeps a favourite toggle: a click
 * adds or removes the item through UserManager, and an Observer<User> registered with UserManager
 * refreshes the button whenever a user is emitted. init registers that observer and
 * onDetachedFromWindow unregisters it and removes all children. Attaching again with no children
 * re-inflates the layout, registers the observer again and reapplies the stored item and
 * interaction flag. Both animation hooks do nothing.
 */
package fi.fenravo.huutonet.item;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.User;
import fi.fenravo.huutonet.ui.Animated;
import fi.fenravo.huutonet.ui.UserInfoSection;
import fi.fenravo.huutonet.ui.annotations.IgnoreInspection;
import fi.fenravo.huutonet.ui.annotations.UsedByLayouts;
import fi.fenravo.huutonet.ui.component.IconTextButton;
import fi.fenravo.huutonet.utils.CurrencyUtils;
import fi.fenravo.huutonet.utils.LocalizationUtils;

import rx.Observer;

public class ItemSummaryTab extends LinearLayout implements ItemDataObserver, Animated {
    @SuppressWarnings("unused")
	@IgnoreInspection
    private static final String LOG_TAG = ItemSummaryTab.class.getSimpleName();

    private TextView itemNumber;
    private TextView itemCategory;
    private TextView paymentMethod;
    private TextView termsOfPayment;
    private TextView deliveryMethod;
    private TextView deliveryPrice;
    private TextView termsOfDelivery;
    private TextView location;
    private TextView itemCondition;
    private TextView itemQuantity;

    private UserInfoSection sellerInfoSection;

    private ItemListingTimeSummary itemListingTimeSummary;
    private IconTextButton addFavoriteButton;

    private Item item;
    /**
     * A new observer is created in each init, so the one unregistered on detach is the one
     * registered most recently.
     */
    private UserFavoritesObserver favoritesObserver;
    /**
     * Remembered so that a reattach can apply it again to the rebuilt seller section; defaults to
     * true.
     */
    private boolean interactionEnabled = true;

    @UsedByLayouts
    public ItemSummaryTab(Context context) {
        super(context);
        init(context);
    }

    @UsedByLayouts
    public ItemSummaryTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @UsedByLayouts
    public ItemSummaryTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.item_tab_summary, this);
        itemNumber = (TextView) findViewById(R.id.item_number);
        itemCategory = (TextView) findViewById(R.id.item_category);
        itemCondition = (TextView) findViewById(R.id.item_condition);
        itemQuantity = (TextView) findViewById(R.id.item_quantity);
        paymentMethod = (TextView) findViewById(R.id.payment_method);
        termsOfPayment = (TextView) findViewById(R.id.terms_of_payment);
        deliveryMethod = (TextView) findViewById(R.id.delivery_method);
        deliveryPrice = (TextView) findViewById(R.id.delivery_price);
        location = (TextView) findViewById(R.id.location);
        termsOfDelivery = (TextView) findViewById(R.id.terms_of_delivery);
        sellerInfoSection = (UserInfoSection) findViewById(R.id.seller_info_section);
        itemListingTimeSummary = (ItemListingTimeSummary) findViewById(R.id.item_listingtime_summary);
        addFavoriteButton = (IconTextButton) findViewById(R.id.add_favorite_button);
        favoritesObserver = new ItemSummaryTab.UserFavoritesObserver();
        // init registers the observer. Detach unregisters it and removes the children, so a
        // reattach runs init again.
        UserManager.getInstance().registerFavoriteObserver(favoritesObserver);
    }

    @Override
    public void setItemData(Item newItem) {
        if (newItem == null) {
            return;
        }

        this.item = newItem;

        // Only a positive id is shown as a number; for 0 or a negative id the not_available text
        // fills the same format string.
        if (newItem.id > 0) {
            itemNumber.setText(Html.fromHtml(String.format(getResources().getString(R.string.item_number), newItem.id)));
        } else {
            itemNumber.setText(Html.fromHtml(String.format(getResources().getString(R.string.item_number), getResources().getString(R.string.not_available))));
        }
        itemCategory.setText(Html.fromHtml(String.format(getResources().getString(R.string.item_category), newItem.getSubCategoryName())));
        
        // A null condition shows the keyword_none text instead of a translated condition keyword.
        if (newItem.condition != null) {
        	itemCondition.setText(Html.fromHtml(String.format(getResources().getString(R.string.condition_rating), LocalizationUtils.translateDataKeyword(getContext(), newItem.condition))));
        } else {
        	itemCondition.setText(Html.fromHtml(String.format(getResources().getString(R.string.condition_rating), getResources().getString(R.string.keyword_none))));
        }
        
        itemQuantity.setText(Html.fromHtml(String.format(getResources().getString(R.string.quantity_available), newItem.quantity)));

        // Each section is shown when the item has a value and hidden otherwise.
        if (newItem.getPaymentMethods().size() > 0) {
            // The whole method list is translated into a single string for the row.
            paymentMethod.setText(Html.fromHtml(String.format(getResources().getString(R.string.payment_method), LocalizationUtils.translateDataKeywordList(getContext(), newItem.getPaymentMethods()))));
            paymentMethod.setVisibility(VISIBLE);
        } else {
            paymentMethod.setVisibility(GONE);
        }

        if (!Strings.isNullOrEmpty(newItem.paymentTerms)) {
            termsOfPayment.setText(Html.fromHtml(String.format(getResources().getString(R.string.terms_of_payment), newItem.paymentTerms)));
            termsOfPayment.setVisibility(VISIBLE);
        } else {
            termsOfPayment.setVisibility(GONE);
        }

        if (newItem.getDeliveryMethods().size() > 0) {
            deliveryMethod.setText(Html.fromHtml(String.format(getResources().getString(R.string.delivery_method), LocalizationUtils.translateDataKeywordList(getContext(), newItem.getDeliveryMethods()))));
            deliveryMethod.setVisibility(VISIBLE);
        } else {
            deliveryMethod.setVisibility(GONE);
        }

        // A null, zero or negative price, e.g. 0, shows the ask_seller text; a positive one, e.g.
        // 4.5, is formatted by SmartDecimalFormat.getEuro. Unlike the other optional rows, this
        // one is never hidden.
        if (newItem.deliveryPrice == null || !(newItem.deliveryPrice > 0)) {
            deliveryPrice.setText(Html.fromHtml(String.format(getResources().getString(R.string.delivery_price), getResources().getString(R.string.ask_seller))));
        } else {
            deliveryPrice.setText(Html.fromHtml(String.format(getResources().getString(R.string.delivery_price), CurrencyUtils.SmartDecimalFormat.getEuro(newItem.deliveryPrice.doubleValue()))));
        }

        // Postal code and location are joined with one space into a single argument.
        location.setText(Html.fromHtml(String.format(getResources().getString(R.string.product_location), newItem.getPostalCode()+" "+newItem.getLocation())));

        if (!Strings.isNullOrEmpty(newItem.deliveryTerms)) {
            termsOfDelivery.setText(Html.fromHtml(String.format(getResources().getString(R.string.terms_of_delivery), newItem.deliveryTerms)));
            termsOfDelivery.setVisibility(VISIBLE);
        } else {
            termsOfDelivery.setVisibility(GONE);
        }

        sellerInfoSection.setItemData(newItem);
        itemListingTimeSummary.setItemData(newItem);
        setAddFavoriteButtonText();
        // Each call installs a new click listener in place of the previous one.
        addFavoriteButton.setOnClickListener(new ItemSummaryTab.AddFavoriteAction());

    }

    /**
     * Stored and forwarded only to the seller section; the favourite button is not affected here.
     */
    public void setInteractionEnabled(boolean enabled) {
        interactionEnabled = enabled;
        sellerInfoSection.setInteractionEnabled(enabled);
    }

    private class AddFavoriteAction implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Log.d(LOG_TAG, "click");
            // Removal goes by item id, while adding passes the whole item. The button is refreshed
            // right away, without waiting for the observer.
            if(isFavorite()) {
                UserManager.getInstance().removeFavorite(getContext(), item.id);
            } else {
                UserManager.getInstance().addFavorite(getContext(), item);
            }
            setAddFavoriteButtonText();
        }
    }

    /**
     * isFavorite is false when there is no current user, so the button then shows the add state.
     */
    private void setAddFavoriteButtonText() {
        if(isFavorite()) {
            addFavoriteButton.setText(getContext().getString(R.string.remove_favourite));
            addFavoriteButton.setIcon(getContext().getString(R.string.icon_heart_full));
        } else {
            addFavoriteButton.setText(getContext().getString(R.string.add_favourite));
            addFavoriteButton.setIcon(getContext().getString(R.string.icon_heart));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Same rebuild as in the questions tab, plus the stored interaction flag, since init has
        // just created a new seller section.
        if (getChildCount() == 0) {
            init(getContext());
            setItemData(item);
            setInteractionEnabled(interactionEnabled);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        this.removeAllViews();
        // Unregistering here pairs with the registration in init, so a detached tab receives no
        // more favourite updates.
        UserManager.getInstance().unregisterFavoriteObserver(favoritesObserver);
        super.onDetachedFromWindow();
    }


    @Override
    public void pauseAnimations() {
    }

    @Override
    public void resumeAnimations() {
    }


    private boolean isFavorite() {
        User currentUser = UserManager.getInstance().getCurrentUser();
        // Having no current user counts as not a favourite.
        return currentUser != null && currentUser.isItemFavorite(item);
    }

    /**
     * Only onNext matters; completion and errors from the favourites stream are ignored.
     */
    private class UserFavoritesObserver implements Observer<User> {

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onNext(User currentUser) {
            setAddFavoriteButtonText();
        }
    }


}
