/*
 * Shows the purchase controls for an auction item: up to three action buttons (buy now, bid,
 * offer), each opening a dropdown with details and a confirm control, and sends the chosen action
 * to ItemController. setItemData is the entry point. It stores the item, fills the price and
 * delivery texts, attaches or clears the click listeners, and then places the allowed buttons into
 * three slot containers in a fixed order. A confirm control calls makeBid or makeOffer, which
 * subscribe on the main thread through MakeBidOrOfferObserver; that observer shows the result
 * dialogs, retries after a login and asks the update listener to reload the item. Detaching from
 * the window clears all listeners and cancels the latest request, and attaching again restores the
 * listeners for the stored item.
 */
package fi.fenravo.huutonet.item;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.analytics.Analytics;
import fi.fenravo.huutonet.controller.ItemController;
import fi.fenravo.huutonet.exeptions.AuthRequiredException;
import fi.fenravo.huutonet.exeptions.AuthenticationException;
import fi.fenravo.huutonet.exeptions.BidTooLowException;
import fi.fenravo.huutonet.exeptions.ContactInfoRequiredException;
import fi.fenravo.huutonet.login.LoginDialog;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.ItemResponse;
import fi.fenravo.huutonet.ui.Animated;
import fi.fenravo.huutonet.ui.component.ArrowFrameLayout;
import fi.fenravo.huutonet.ui.component.CurrencyField;
import fi.fenravo.huutonet.ui.component.SlidingButton;
import fi.fenravo.huutonet.utils.CurrencyUtils;
import fi.fenravo.huutonet.utils.LocalizationUtils;
import fi.fenravo.huutonet.utils.ScrollUtils;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Receives items through the ItemDataObserver callback setItemData, and forwards the Animated
 * pause and resume calls to the two sliding confirm buttons.
 */
public class PurchaseSection extends LinearLayout implements ItemDataObserver, Animated {

    private static final String LOG_TAG = PurchaseSection.class.getSimpleName();


    /**
     * Three container layouts from the inflated layout; the visible action buttons are moved into
     * them from the first slot onward, so the slots show no gaps.
     */
    private LinearLayout[] slots;

    private LinearLayout buyNowButtonLayout;
    private Button buyNowButton;
    private TextView buyNowPrice;

    private Space space;

    private LinearLayout bidButtonLayout;
    private Button bidButton;
    private TextView amountOffers;
    private TextView currentPrice;

    private ArrowFrameLayout bidDropdown;
    private CurrencyField bidInput;
    private SlidingButton confirmBidButton;
    private TextView currentPriceInDropdown;
    private TextView minimumIncrease;
    private TextView offerQuestion;
    private TextView reservePriceInfo;

    private ArrowFrameLayout buyNowDropdown;
    private TextView buyNowPriceInDropdown;
    private TextView deliveryMethod;
    private TextView deliveryPrice;
    private SlidingButton confirmBuyNowButton;

    private LinearLayout offerButtonLayout;
    private Button offerButton;

    private ArrowFrameLayout offerDropdown;
    private CurrencyField offerInput;
    private Button confirmOfferButton;

    /**
     * Holds only the most recent bid or offer request, so detaching cancels that one request and
     * no earlier ones.
     */
    private Subscription subscription;
    /**
     * Kept as a field so that detaching can remove its sign-in listener while the dialog may still
     * be open.
     */
    private LoginDialog loginDialog;

    private Item item;

    private boolean labelsVisible;
    private Drawable bidButtonBackground;
    private ColorStateList bidButtonTextColor;
    private Drawable offerButtonBackground;
    private ColorStateList offerButtonTextColor;
    private int dropdownBackgroundColor;
    private int dropdownContentColor;
    /**
     * Maximum width in pixels read from the attributes; 0 means no cap, because onMeasure only
     * narrows when the value is positive.
     */
    private int boundedWidth;

    private OnItemUpdateListener onUpdateListener;
    /**
     * When false, resetButtons removes every listener and the layout pass greys out the buttons,
     * whatever the item's state.
     */
    private boolean isInteractionEnabled;
    /**
     * Default background and text colours of the three action buttons, captured on the first
     * layout pass so that later passes can undo a disabled or highlighted style.
     */
    private Drawable[] normalButtonBackgrounds;
    private ColorStateList[] normalButtonTextColors;

    /**
     * Without an AttributeSet no styled attributes are applied, so boundedWidth stays 0 and the
     * bid and offer styling fields stay unset. Any exception thrown during setup is printed, not
     * rethrown, so construction still finishes.
     */
    public PurchaseSection(Context context) {
        super(context);
        try {
            init(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * init must run before applyAttributes, because applyAttributes styles the child views that
     * init looks up.
     */
    public PurchaseSection(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            init(context);
            applyAttributes(attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PurchaseSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        try {
            init(context);
            applyAttributes(attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the layout into this view and caches every child that later methods use. The whole
     * section starts INVISIBLE, with all buttons and dropdowns GONE, until setItemData has an item
     * to show.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.section_purchase, this);

        slots = new LinearLayout[3];
        slots[0] = (LinearLayout) findViewById(R.id.slot1);
        slots[1] = (LinearLayout) findViewById(R.id.slot2);
        slots[2] = (LinearLayout) findViewById(R.id.slot3);

        buyNowButtonLayout = (LinearLayout) findViewById(R.id.buy_now_part);
        buyNowButton = (Button) findViewById(R.id.buy_now_button);
        buyNowPrice = (TextView) findViewById(R.id.buy_now_price);

        space = (Space) findViewById(R.id.space);

        bidButtonLayout = (LinearLayout) findViewById(R.id.bid_part);
        bidButton = (Button) findViewById(R.id.bid_button);
        currentPrice = (TextView) findViewById(R.id.current_price);
        bidDropdown = (ArrowFrameLayout) findViewById(R.id.bid_dropdown);
        bidInput = (CurrencyField) findViewById(R.id.bid_input);
        currentPriceInDropdown = (TextView) findViewById(R.id.current_price_in_dropdown);
        minimumIncrease = (TextView) findViewById(R.id.minimum_increase);
        confirmBidButton = (SlidingButton) findViewById(R.id.confirm_bid_button);
        reservePriceInfo = (TextView) findViewById(R.id.reserve_price_info);

        buyNowDropdown = (ArrowFrameLayout) findViewById(R.id.buy_now_dropdown);
        buyNowPriceInDropdown = (TextView) findViewById(R.id.buy_now_price_in_dropdown);
        deliveryMethod = (TextView) findViewById(R.id.delivery_method);
        deliveryPrice = (TextView) findViewById(R.id.delivery_price);
        confirmBuyNowButton = (SlidingButton) findViewById(R.id.confirm_buy_now_button);

        offerButtonLayout = (LinearLayout) findViewById(R.id.offer_part);
        offerButton = (Button) findViewById(R.id.offer_button);

        offerDropdown = (ArrowFrameLayout) findViewById(R.id.offer_dropdown);
        confirmOfferButton = (Button) findViewById(R.id.confirm_offer_button);
        offerQuestion = (TextView) findViewById(R.id.offer_question);
        offerInput = (CurrencyField) findViewById(R.id.offer_amount);

        amountOffers = (TextView) findViewById(R.id.amount_offers);

        this.isInteractionEnabled = true;

        boundedWidth = 0;

        this.setVisibility(View.INVISIBLE);

        bidButtonLayout.setVisibility(View.GONE);
        buyNowButtonLayout.setVisibility(View.GONE);
        offerButtonLayout.setVisibility(View.GONE);

        bidDropdown.setVisibility(View.GONE);
        buyNowDropdown.setVisibility(View.GONE);
        offerDropdown.setVisibility(View.GONE);
    }

    /**
     * Reads the values by index from the PurchaseSection styleable. The TypedArray is recycled in
     * finally, so it is released even if a lookup throws. Colours default to 0 and the bounded
     * width defaults to 0, which means no cap.
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray a = null;
        try {
            a = getContext().obtainStyledAttributes(attrs, R.styleable.PurchaseSection);

            labelsVisible = a.getBoolean(5, true);
            bidButtonBackground = a.getDrawable(0);
            bidButtonTextColor = a.getColorStateList(1);
            offerButtonBackground = a.getDrawable(6);
            offerButtonTextColor = a.getColorStateList(7);
            dropdownBackgroundColor = a.getColor(3, 0);
            dropdownContentColor = a.getColor(4, 0);
            boundedWidth = a.getDimensionPixelSize(2, 0);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    /**
     * Applies the values that readAttributes stored. The label containers are hidden when
     * labelsVisible is false, and all three dropdowns share one fill colour.
     */
    private void applyAttributes(AttributeSet attrs) {
        readAttributes(attrs);

        View buyNowLabelContainer = findViewById(R.id.buy_now_label_container);
        View currentPriceLabelContainer = findViewById(R.id.current_price_label_container);
        buyNowLabelContainer.setVisibility(labelsVisible ? View.VISIBLE : View.GONE);
        currentPriceLabelContainer.setVisibility(labelsVisible ? View.VISIBLE : View.GONE);

        // The offer dropdown gets only the fill colour; none of its texts take the content colour.
        bidDropdown.setFillColor(dropdownBackgroundColor);
        minimumIncrease.setTextColor(dropdownContentColor);
        currentPriceInDropdown.setTextColor(dropdownContentColor);

        buyNowDropdown.setFillColor(dropdownBackgroundColor);
        buyNowPriceInDropdown.setTextColor(dropdownContentColor);
        deliveryMethod.setTextColor(dropdownContentColor);
        deliveryPrice.setTextColor(dropdownContentColor);

        offerDropdown.setFillColor(dropdownBackgroundColor);

        offerButton.setBackground(offerButtonBackground);
        offerButton.setTextColor(offerButtonTextColor);
    }

    /**
     * Overridden to handle the bounded width possibility.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Narrows the width spec only when a positive bound is smaller than what the parent
        // offers, and keeps the parent's mode. Example: boundedWidth 600 with an AT_MOST 1080 spec
        // becomes AT_MOST 600, while an offered width of 400 is passed through unchanged.
        int calculatedWidth = MeasureSpec.getSize(widthMeasureSpec);

        if (boundedWidth > 0 && boundedWidth < calculatedWidth) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(boundedWidth, widthMode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detach clears the button listeners; those of the current item are put back.
        if (item != null) {
            // resetButtons chooses between attaching and clearing listeners from the item's closed
            // state and the interaction flag, so a closed item stays inert after re-attachment.
            resetButtons();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dropping the update listener means a response that arrives after detach cannot trigger a
        // reload through it.
        onUpdateListener = null;

        // The inflated children are kept, so a view that is attached again still shows its content.

        if (buyNowButton != null) {
            buyNowButton.setOnClickListener(null);
        }
        if (bidButton != null) {
            bidButton.setOnClickListener(null);
        }
        if (offerButton != null) {
            offerButton.setOnClickListener(null);
        }

        if (confirmBuyNowButton != null) {
            confirmBuyNowButton.setOnConfirmationListener(null);
        }
        if (confirmBidButton != null) {
            confirmBidButton.setOnConfirmationListener(null);
        }
        if (confirmOfferButton != null) {
            confirmOfferButton.setOnClickListener(null);
        }

        if (loginDialog != null) {
            loginDialog.setOnSignInListener(null);
            loginDialog = null;
        }

        // Cancels only the latest request, so its observer does not show dialogs for a view that
        // is no longer attached.
        if (subscription != null) {
            subscription.unsubscribe();
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void setItemData(Item item) {
        // The order matters. Both reset methods read this.item, and the section becomes visible
        // only after it has been fully laid out for the new item.
        this.item = item;

        resetDataFields();
        resetButtons();
        resetUIWithSaleMethodAndState();

        this.setVisibility(View.VISIBLE);
    }

    /**
     * Expects a non-null item. The prices are formatted as euro strings, and the dropdown texts
     * add a localized label in front of the value.
     */
    private void resetDataFields() {
        buyNowPrice.setText(CurrencyUtils.SmartDecimalFormat.getEuro(item.buyNowPrice));
        buyNowPriceInDropdown.setText(getResources().getString(R.string.price) + ": " + CurrencyUtils.SmartDecimalFormat
                .getEuro(item.buyNowPrice));

        currentPrice.setText(CurrencyUtils.SmartDecimalFormat.getEuro(item.currentPrice));
        currentPriceInDropdown.setText(getResources().getString(R.string.current_price) + " " + CurrencyUtils.SmartDecimalFormat
                .getEuro(item.currentPrice));
        minimumIncrease.setText(getResources().getString(R.string.minimum_increase) + " " + CurrencyUtils.SmartDecimalFormat
                .getEuro(item.minimumIncrease));
        // Pre-fills the bid field with the lowest acceptable bid; for example, current price 10
        // and minimum increase 1 give 11, in the basic decimal format.
        bidInput.setText(CurrencyUtils.DecimalFormat.getBasic(item.currentPrice + item.minimumIncrease));

        // The delivery texts are format strings filled in and then parsed as HTML. A null delivery
        // price is inserted as an empty string, not as a formatted zero.
        deliveryMethod.setText(Html.fromHtml(String.format(getResources().getString(R.string.delivery_method),
                LocalizationUtils.translateDataKeywordList(getContext(), item.getDeliveryMethods()))));
        deliveryPrice.setText(Html.fromHtml(String.format(getResources().getString(R.string.delivery_price),
                item.deliveryPrice != null ? CurrencyUtils.SmartDecimalFormat.getEuro(item.deliveryPrice.doubleValue()) : "")));

        // Concatenating with an empty string turns the numeric count into text, so setText does
        // not treat the count as a resource id.
        amountOffers.setText("" + item.getAmountOffers());

        // The reserve note is shown only while a reserve price exists and has not yet been
        // reached.
        if (item.hasReservePrice && !item.hasReservePriceExceeded) {
            reservePriceInfo.setVisibility(View.VISIBLE);
        } else {
            reservePriceInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Either attaches a fresh set of toggle and confirm listeners or clears all six. The cleared
     * state is used when there is no item, when the item is closed or when interaction is
     * disabled.
     */
    private void resetButtons() {
        if (item == null || item.isClosed() || !isInteractionEnabled) {
            buyNowButton.setOnClickListener(null);
            bidButton.setOnClickListener(null);
            offerButton.setOnClickListener(null);

            confirmBidButton.setOnConfirmationListener(null);
            confirmBuyNowButton.setOnConfirmationListener(null);
            confirmOfferButton.setOnClickListener(null);
        } else {
            buyNowButton.setOnClickListener(new ToggleBuyNowDropdown());
            bidButton.setOnClickListener(new ToggleBidDropdown());
            offerButton.setOnClickListener(new ToggleOfferDropdown());

            confirmBidButton.setOnConfirmationListener(new MakeBidAction());
            confirmBuyNowButton.setOnConfirmationListener(new BuyNowAction());
            confirmOfferButton.setOnClickListener(new MakeOfferAction());
        }
    }

    public void setOnItemUpdateListener(OnItemUpdateListener listener) {
        this.onUpdateListener = listener;
    }

    /**
     * Rebuilds both the listeners and the button styling. The layout pass reads the item's sale
     * flags, so setItemData must already have supplied an item.
     */
    public void setInteractionEnabled(boolean enabled) {
        this.isInteractionEnabled = enabled;
        resetButtons();
        resetUIWithSaleMethodAndState();
    }

    /**
     * Hides every slot, button and dropdown first, so a previous item's layout never carries over,
     * and then fills the slots in a fixed order: buy now, bid, offer.
     */
    private void resetUIWithSaleMethodAndState() {
        slots[0].setVisibility(View.GONE);
        slots[1].setVisibility(View.GONE);
        slots[2].setVisibility(View.GONE);

        buyNowButtonLayout.setVisibility(View.GONE);
        buyNowDropdown.setVisibility(View.GONE);

        bidButtonLayout.setVisibility(View.GONE);
        bidDropdown.setVisibility(View.GONE);

        offerButtonLayout.setVisibility(View.GONE);
        offerDropdown.setVisibility(View.GONE);

        int nextSlot = 0;

        // A view can have only one parent, so each button layout is removed from wherever it sits
        // and then added to the next free slot. At most three blocks can add a layout, so nextSlot
        // stays within the slots array.
        if (item.isBuyNowAllowed()) {
            ((ViewGroup) buyNowButtonLayout.getParent()).removeView(buyNowButtonLayout);
            slots[nextSlot].addView(buyNowButtonLayout);
            slots[nextSlot].setVisibility(View.VISIBLE);
            buyNowButtonLayout.setVisibility(View.VISIBLE);
            nextSlot++;
        }
        if (item.isAuctionAllowed()) {
            ((ViewGroup) bidButtonLayout.getParent()).removeView(bidButtonLayout);
            slots[nextSlot].addView(bidButtonLayout);
            slots[nextSlot].setVisibility(View.VISIBLE);
            bidButtonLayout.setVisibility(View.VISIBLE);
            nextSlot++;
        }
        // The offer button appears only when there are no bidders yet, the quantity is exactly 1,
        // the item is open and offers are allowed.
        if (item.bidderCount == 0 && item.quantity == 1 && !item.isClosed() && item.offersAllowed) {
            ((ViewGroup) offerButtonLayout.getParent()).removeView(offerButtonLayout);
            slots[nextSlot].addView(offerButtonLayout);
            slots[nextSlot].setVisibility(View.VISIBLE);
            offerButtonLayout.setVisibility(View.VISIBLE);
            nextSlot++;
        }

        // With one button there is no gap to keep, and the dropdown arrows point to the centre.
        if (nextSlot == 1) {
            space.setVisibility(View.GONE);
            buyNowDropdown.setHorizontalPosition(0.5f);
            bidDropdown.setHorizontalPosition(0.5f);
        }
        // With two buttons, the bid button is in the second slot when buy now is present, so its
        // arrow sits at three quarters of the width. Example: buy now plus bid gives 0.75, and bid
        // plus offer gives 0.25.
        if (nextSlot == 2) {
            if (item.isBuyNowAllowed()) {
                bidDropdown.setHorizontalPosition(0.75f);
            } else {
                bidDropdown.setHorizontalPosition(0.25f);
            }
        }
        if (nextSlot == 3) {
            offerDropdown.setHorizontalPosition(0.5f);
        }

        // The button order here must match the index order of the saved default arrays.
        Button[] buttons = {buyNowButton, bidButton, offerButton};
        if (normalButtonBackgrounds == null) {
            normalButtonBackgrounds = new Drawable[buttons.length];
            normalButtonTextColors = new ColorStateList[buttons.length];
            for (int i = 0; i < buttons.length; i++) {
                normalButtonBackgrounds[i] = buttons[i].getBackground();
                normalButtonTextColors[i] = buttons[i].getTextColors();
            }
        }
        // Restores the defaults on every pass, so a grey style from a closed item or an earlier
        // bid highlight does not leak into the next item.
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setBackground(normalButtonBackgrounds[i]);
            buttons[i].setTextColor(normalButtonTextColors[i]);
        }

        // The styled bid background is used only when buy now and bidding are both offered.
        if (item.isBuyNowAllowed() && item.isAuctionAllowed()) {
            bidButton.setBackground(bidButtonBackground);
            bidButton.setTextColor(bidButtonTextColor);
        }

        // A closed item or disabled interaction greys out all three buttons and removes their
        // click listeners. The offer dropdown was already hidden at the top of this method.
        if (item.isClosed() || !isInteractionEnabled) {
            setDisabledButton(buyNowButton);
            setDisabledButton(bidButton);
            setDisabledButton(offerButton);
            bidDropdown.setVisibility(View.GONE);
            buyNowDropdown.setVisibility(View.GONE);
        }
    }

    /**
     * The deprecated resource getters are used here, which is why the deprecation warning is
     * suppressed.
     */
    @SuppressWarnings("deprecation")
    private void setDisabledButton(Button button) {
        button.setBackground(getResources().getDrawable(R.drawable.disabled_button));
        button.setTextColor(getResources().getColor(R.color.huutonet_almost_white));
        button.setOnClickListener(null);
    }

    @Override
    public void resumeAnimations() {
        if (confirmBuyNowButton != null) {
            confirmBuyNowButton.resumeAnimations();
        }
        if (confirmBidButton != null) {
            confirmBidButton.resumeAnimations();
        }
    }

    @Override
    public void pauseAnimations() {
        if (confirmBuyNowButton != null) {
            confirmBuyNowButton.pauseAnimations();
        }
        if (confirmBidButton != null) {
            confirmBidButton.pauseAnimations();
        }
    }

    /**
     * Sends both a bid and a buy-now purchase as a bid request. A buy now differs only in the
     * price it passes, the item's buy-now price. The item id is given with an "items/" prefix,
     * unlike makeOffer. The analytics event is sent right after subscribing, before any response
     * arrives.
     */
    private void makeBid(double price, int types) {
        String itemId = "items/" + item.id;
        // observeOn moves the result to the main thread, so the observer can update views and show
        // dialogs. Storing the subscription replaces any earlier one in the field.
        subscription =
                ItemController.getInstance().makeBid(getContext(), itemId, price, 1, 1, false).observeOn(
                        AndroidSchedulers.mainThread()).subscribe(new MakeBidOrOfferObserver(price, null, types));
        if (types == 2) {
            Analytics.sendConfirmBuyNow(getContext(), item, price);
        }
        if (types == 1) {
            Analytics.sendConfirmBid(getContext(), item, price);
        }
    }

    /**
     * Offers pass the bare item id together with the user's message. Type 3 matches the observer's
     * offer constant, so a retry after login calls this method again.
     */
    private void makeOffer(double price, String message, int types) {
        subscription = ItemController.getInstance()
                .makeOffer(getContext(), item.id, price, message).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MakeBidOrOfferObserver(price, message, types));

        Analytics.sendPostOffer(getContext(), item, price);
    }

    /**
     * Opening the buy-now dropdown closes the other two, so at most one dropdown is open at a
     * time. Users with missing contact details get a dialog instead.
     */
    private class ToggleBuyNowDropdown implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (UserManager.getInstance().getCurrentUser().isContactInfoMissing()) {
                ContactInfoMissingDialog.show(getContext());
            } else {
                if (buyNowDropdown.getVisibility() == View.GONE) {
                    buyNowDropdown.setVisibility(View.VISIBLE);
                    bidDropdown.setVisibility(View.GONE);
                    offerDropdown.setVisibility(View.GONE);
                    ScrollUtils.requestOnScreen(buyNowDropdown);

                    Analytics.sendStartBuyNow(getContext(), item, item.buyNowPrice);
                } else {
                    // Closing the dropdown also hides the soft keyboard, since an input inside it
                    // may still have focus.
                    buyNowDropdown.setVisibility(View.GONE);
                    // Hide input keyboard
                    InputMethodManager imm =
                            (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Works the same way as the buy-now toggle, but for the bid dropdown. The start-bid analytics
     * event reports the current price, not the amount typed into the field.
     */
    private class ToggleBidDropdown implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (UserManager.getInstance().getCurrentUser().isContactInfoMissing()) {
                ContactInfoMissingDialog.show(getContext());
            } else {
                if (bidDropdown.getVisibility() == View.GONE) {
                    bidDropdown.setVisibility(View.VISIBLE);
                    buyNowDropdown.setVisibility(View.GONE);
                    offerDropdown.setVisibility(View.GONE);
                    ScrollUtils.requestOnScreen(bidDropdown);

                    Analytics.sendStartBid(getContext(), item, item.currentPrice);
                } else {
                    bidDropdown.setVisibility(View.GONE);
                    // Hide input keyboard
                    InputMethodManager imm =
                            (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Works the same way for the offer dropdown, and it likewise closes the buy-now and bid
     * dropdowns when it opens.
     */
    private class ToggleOfferDropdown implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (UserManager.getInstance().getCurrentUser().isContactInfoMissing()) {
                ContactInfoMissingDialog.show(getContext());
            } else {
                if (offerDropdown.getVisibility() == View.GONE) {
                    offerDropdown.setVisibility(View.VISIBLE);
                    buyNowDropdown.setVisibility(View.GONE);
                    bidDropdown.setVisibility(View.GONE);
                    ScrollUtils.requestOnScreen(offerDropdown);

                    Analytics.sendStartOffer(getContext(), item);
                } else {
                    offerDropdown.setVisibility(View.GONE);
                    // Hide input keyboard
                    InputMethodManager imm =
                            (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Uses the item's fixed buy-now price, with no user input. Type 2 selects the buy-now
     * analytics event and success dialog.
     */
    private class BuyNowAction implements OnClickListener {
        @Override
        public void onClick(View v) {
            makeBid(item.buyNowPrice, 2);
        }
    }

    /**
     * Reads the amount the user typed, which setItemData pre-fills with the current price plus the
     * minimum increase.
     */
    private class MakeBidAction implements OnClickListener {
        @Override
        public void onClick(View v) {
            double price = bidInput.getDouble();
            makeBid(price, 1);
        }
    }

    private class MakeOfferAction implements OnClickListener {
        @Override
        public void onClick(View v) {
            double price = offerInput.getDouble();
            // The text of the offer question view is sent as the message that goes with the offer.
            String message = offerQuestion.getText().toString();
            makeOffer(price, message, 3);
        }
    }

    /**
     * Keeps the price, message and type of one request, so the request can be repeated after a
     * login and the right dialog can be chosen. The type constants match the numbers passed by the
     * action classes.
     */
    private class MakeBidOrOfferObserver implements Observer<ItemResponse> {

        private double price;
        private int type;
        private String message;
        private static final int TYPE_BID = 1;
        private static final int TYPE_BUY_NOW = 2;
        private static final int TYPE_OFFER = 3;

        public MakeBidOrOfferObserver(double price, String message, int type) {
            this.price = price;
            this.type = type;
            this.message = message;
        }

        @Override
        public void onCompleted() {
        }

        /**
         * An AuthenticationException opens a login dialog, and a successful sign-in repeats the
         * same request with the stored values; the entered credentials are not used here. Any
         * other error shows a dialog titled by request type and resets both sliding confirm
         * buttons so the user can try again.
         */
        @Override
        public void onError(Throwable e) {
            Log.e(LOG_TAG, "onError: Making bid/offer failed: " + e.toString() + ", " + e.getMessage());

            if (e instanceof AuthenticationException) {
                loginDialog = new LoginDialog(getContext());
                loginDialog.setOnSignInListener(new LoginDialog.OnSignInListener() {
                    @Override
                    public void onSignIn(String username, String password) {
                        if (type == TYPE_BID || type == TYPE_BUY_NOW) {
                            makeBid(price, type);
                        } else if (type == TYPE_OFFER) {
                            makeOffer(price, message, type);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling the login resets both sliding buttons, so neither stays in
                        // its confirmed position.
                        confirmBuyNowButton.resetState();
                        confirmBidButton.resetState();
                    }
                });
                loginDialog.show();
            } else {
                String title = getContext().getResources().getString(R.string.bid_unsuccessful);
                if (type == TYPE_OFFER) {
                    title = getContext().getResources().getString(R.string.offer_unsuccessful);
                }
                if (e instanceof AuthRequiredException) {
                    String message = e.getMessage();
                    PurchaseErrorDialog.show(getContext(), title, message);
                } else if (e instanceof ContactInfoRequiredException) {
                    ContactInfoMissingDialog.show(getContext());
                } else if (e instanceof BidTooLowException) {
                    String message = e.getMessage();
                    PurchaseErrorDialog.show(getContext(), title, message);
                    if (onUpdateListener != null) {
                        onUpdateListener.onUpdate(item.id);
                    }
                } else {
                    // Unclassified errors put the title in front of the exception message in the
                    // dialog body.
                    String message = title + ": " + e.getMessage();
                    PurchaseErrorDialog.show(getContext(), title, message);
                }

                confirmBuyNowButton.resetState();
                confirmBidButton.resetState();
            }
        }

        /**
         * Asks for a reload on every response, successful or not, so the shown prices follow the
         * latest server state. A success dialog is then chosen by type; a failed response shows
         * the server's error message under a title chosen by type.
         */
        @Override
        public void onNext(ItemResponse t) {
            Log.d(LOG_TAG, "onNext: Retrieved response: " + t);

            if (onUpdateListener != null) {
                onUpdateListener.onUpdate(item.id);
            }

            if (t.wasSuccessful()) {
                if (type == TYPE_BID) {
                    BidSuccessDialog.show(getContext(), price);
                } else if (type == TYPE_BUY_NOW) {
                    BuyNowSuccessDialog.show(getContext(), price);
                } else if (type == TYPE_OFFER) {
                    OfferSuccessDialog.show(getContext());
                }
            } else {
                String title = getContext().getResources().getString(R.string.bid_unsuccessful);
                if (type == TYPE_OFFER) {
                    title = getContext().getResources().getString(R.string.offer_unsuccessful);
                }

                PurchaseErrorDialog.show(getContext(), title, t.getErrorMessage());
            }
        }
    }
}
