/*
 * Compound view showing a seller's name, authentication and company badges, balance, description
 * and feedback counts, filled from a User given directly or taken from an Item's seller. Two
 * containers open the seller's item search and the seller info screen. The isInteractionEnabled
 * flag decides both their visibility and whether their clicks do anything. setItemData delegates
 * to setUserData, which stores the seller and item that the click handlers read at click time.
 */
package fi.fenravo.huutonet.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.item.ItemDataObserver;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.User;
import fi.fenravo.huutonet.search.SearchActivity;
import fi.fenravo.huutonet.seller.SellerInfoActivity;
import fi.fenravo.huutonet.ui.component.ActiveIconTextLabel;

public class UserInfoSection extends LinearLayout implements ItemDataObserver {
    private static final String LOG_TAG = "UserInfoSection";

    private TextView sellerView;
    private TextView sellerLinkView;
    private TextView sellerInfoView;
    private View sellerLinkContainer;
    private View sellerInfoContainer;
    private ActiveIconTextLabel authenticatedSellerView;
    private ActiveIconTextLabel companySellerView;
    private ActiveIconTextLabel sellerBalanceView;
    private TextView sellerDescriptionView;
    private TextView positiveFeedbackView;
    private TextView neutralFeedbackView;
    private TextView negativeFeedbackView;
    /**
     * Set from the first styleable attribute before inflation and applied to both containers in
     * init; setUserData later replaces that visibility with the interaction flag.
     */
    private boolean showItemsLink = true;

    private User seller;
    private Item item;
    private boolean isInteractionEnabled;

    public UserInfoSection(Context context) {
        super(context);
        init(context, null);
    }

    public UserInfoSection(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public UserInfoSection(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attributeSet) {
        // Attributes are read first because init uses showItemsLink right after inflating.
        readAttributes(attributeSet);
        LayoutInflater.from(context).inflate(R.layout.section_seller_info, this);

        sellerView = (TextView) findViewById(R.id.seller);
        sellerLinkContainer = findViewById(R.id.seller_link_container);
        sellerInfoContainer = findViewById(R.id.seller_info_container);
        sellerLinkView = (TextView) findViewById(R.id.seller_link);
        sellerInfoView = (TextView) findViewById(R.id.seller_info);
        authenticatedSellerView = (ActiveIconTextLabel) findViewById(R.id.seller_authenticated);
        companySellerView = (ActiveIconTextLabel) findViewById(R.id.seller_company);
        sellerBalanceView = (ActiveIconTextLabel) findViewById(R.id.seller_balance);

        sellerDescriptionView = (TextView) findViewById(R.id.seller_description);
        positiveFeedbackView = (TextView) findViewById(R.id.positive_feedback);
        neutralFeedbackView = (TextView) findViewById(R.id.neutral_feedback);
        negativeFeedbackView = (TextView) findViewById(R.id.negative_feedback);

        // Defaults until user data is set
        sellerView.setText(getResources().getString(R.string.seller));
        sellerDescriptionView.setText("");
        positiveFeedbackView.setText("0");
        neutralFeedbackView.setText("0");
        negativeFeedbackView.setText("0");

        sellerLinkContainer.setVisibility(showItemsLink ? View.VISIBLE : View.GONE);
        sellerInfoContainer.setVisibility(showItemsLink ? View.VISIBLE : View.GONE);

        isInteractionEnabled = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        if(sellerLinkView != null) {
            sellerLinkView.setOnClickListener(null);
        }

        if(sellerInfoView != null) {
            sellerInfoView.setOnClickListener(null);
        }

        super.onDetachedFromWindow();
    }

    private void readAttributes(AttributeSet attributeSet) {
        if (attributeSet == null) {
            return;
        }

        TypedArray listAttributes = null;
        try {
            listAttributes = getContext().obtainStyledAttributes(
                    attributeSet, R.styleable.UserInfoSection);
            // Index 0 of the UserInfoSection styleable, true when the attribute is absent; the
            // array is recycled in finally even if reading throws.
            showItemsLink = listAttributes.getBoolean(0, true);
        } finally {
            if (listAttributes != null) {
                listAttributes.recycle();
            }
        }
    }

    public void showSellerItemsLink(boolean showLink) {
        sellerLinkContainer.setVisibility(showLink ? View.VISIBLE : View.GONE);
    }

    public void showSellerInfoLink(boolean showLink) {
        sellerInfoContainer.setVisibility(showLink ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides or shows both links. The flag is also checked inside each click handler, so a click
     * that still arrives is ignored while disabled.
     */
    public void setInteractionEnabled(boolean isInteractionEnabled) {
        this.isInteractionEnabled = isInteractionEnabled;
        showSellerItemsLink(isInteractionEnabled);
        showSellerInfoLink(isInteractionEnabled);
    }

    /**
     * Use item's seller information.
     */
    @Override
    public void setItemData(Item item) {
        // A null item, or one without seller info, leaves the current seller data in place.
        if(item == null) {
            return;
        }

        if(item.sellerInfo == null) {
            return;
        }

        // The item is stored before setUserData so that its identity check finds the same seller
        // and keeps the item.
        this.item = item;
        setUserData(item.sellerInfo);
    }

    /**
     * Use this to set seller/user information manually.
     */
    public void setUserData(User userInfo) {
        if(userInfo == null) {
            return;
        }

        seller = userInfo;
        // Compared by reference. After setItemData(item), a call with item.sellerInfo keeps the
        // item, while any other User object, even one with equal content, drops it.
        if(item != null && item.sellerInfo != userInfo) {
            item = null;
        }

        sellerView.setText(seller.username);
        // Listeners are attached only here, after seller is set, so the handlers never see a null
        // seller. They read seller and item when clicked, so they follow later calls.
        sellerLinkContainer.setOnClickListener(new OpenSellerItemsAction());
        // Visibility follows isInteractionEnabled on every call, overriding the XML attribute and
        // any earlier showSellerItemsLink or showSellerInfoLink call.
        sellerLinkContainer.setVisibility(
                isInteractionEnabled ? View.VISIBLE : View.GONE);
        sellerInfoContainer.setOnClickListener(new OpenSellerInfoAction());
        sellerInfoContainer.setVisibility(
                isInteractionEnabled ? View.VISIBLE : View.GONE);


        if(seller.isAuthenticated()) {
            authenticatedSellerView.setText(getContext().getString(R.string.authenticated));
            authenticatedSellerView.setActive(true);
        } else {
            authenticatedSellerView.setText(getContext().getString(R.string.not_authenticated));
            authenticatedSellerView.setActive(false);
        }

        // For non-company sellers the badge is hidden rather than marked inactive.
        if (seller.isCompany()) {
            companySellerView.setActive(true);
            companySellerView.setVisibility(View.VISIBLE);
        } else {
            companySellerView.setVisibility(View.GONE);
        }

        sellerBalanceView.setText(String.format(
                getResources().getString(R.string.seller_balance_format),
                        seller.amountBalance()));
        sellerDescriptionView.setText(seller.description);
        // A null or empty description hides the view.
        sellerDescriptionView.setVisibility(hasSellerDescription(seller) ? View.VISIBLE : View.GONE);

        positiveFeedbackView.setText(Integer.toString(seller.amountPositiveFeedbacks()));
        neutralFeedbackView.setText(Integer.toString(seller.amountNeutralFeedbacks()));
        negativeFeedbackView.setText(Integer.toString(seller.amountNegativeFeedbacks()));
    }

    private boolean hasSellerDescription(User seller) {
        return (seller.description != null && !seller.description.isEmpty());
    }

    private class OpenSellerItemsAction implements OnClickListener {
        @Override
        public void onClick(View view) {
            if(!isInteractionEnabled) {
                // Interaction has been disabled
                return;
            }

            // Passes the seller's id and username to the search screen.
            SearchActivity.launch(getContext(), seller.id, seller.username);
        }
    }

    /**
     * Once an item has been set, its seller is opened until setUserData() is given a different user.
     */
    private class OpenSellerInfoAction implements OnClickListener {
        @Override
        public void onClick(View view) {
            if(!isInteractionEnabled) {
                // Interaction has been disabled
                return;
            }

            // Without an item, fall back to the user set through setUserData()
            SellerInfoActivity.launch(getContext(), item != null ? item.sellerInfo : seller);
        }
    }
}
