/*
 * Shows the winning price and the other party's contact details to the seller or winner of a
 * closed item. getContact decides whether there is a contact to show from the current user, the
 * item's seller and winning bidder ids, and the reserve-price state. setItemData fills the texts
 * and the dial and email buttons from that contact, and makes the section visible once the item is
 * closed. An expander and a collapser toggle the contact block. On detach every child is removed;
 * on the next attach the layout is rebuilt and the last item replayed, with the parent scroll view
 * held aside so that the replay does not scroll.
 */
package fi.fenravo.huutonet.item;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.common.base.Strings;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.User;
import fi.fenravo.huutonet.ui.annotations.UsedByLayouts;
import fi.fenravo.huutonet.utils.CurrencyUtils;

public class WinNotificationSection extends LinearLayout implements ItemDataObserver, ScrollPermission {

    private TextView winningPrice;
    private View expander;
    private TextView expanderText;
    private ViewGroup contactInfoContainer;
    private TextView username;
    private TextView contactInfo;
    private View callContact;
    private TextView callContactText;
    private View sendEmail;
    private TextView sendEmailText;
    private View collapser;
    private TextView collapserText;
    /**
     * Set through ScrollPermission; show uses it to scroll to the top when the section appears.
     */
    private ScrollView parentScrollView;

    private boolean isVisible;
    /**
     * The last item that had a contact; onAttachedToWindow replays it after rebuilding the
     * children.
     */
    private Item lastItem;

    @UsedByLayouts
    public WinNotificationSection(Context context) {
        super(context);
        init(context);
    }

    @UsedByLayouts
    public WinNotificationSection(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @UsedByLayouts
    public WinNotificationSection(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Runs from every constructor and again on reattach, so each run starts the whole section GONE
     * with the contact block collapsed.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.section_item_win_notification, this);

        winningPrice = (TextView) findViewById(R.id.winning_price);
        expander = findViewById(R.id.expander);
        expanderText = (TextView) findViewById(R.id.expander_text);
        contactInfoContainer = (ViewGroup) findViewById(R.id.contact_info_container);
        username = (TextView) findViewById(R.id.username);
        contactInfo = (TextView) findViewById(R.id.contact_info);
        callContact = findViewById(R.id.call_contact);
        callContactText = (TextView) findViewById(R.id.call_contact_text);
        sendEmail = findViewById(R.id.send_email);
        sendEmailText = (TextView) findViewById(R.id.send_email_text);
        collapser = findViewById(R.id.collapser);
        collapserText = (TextView) findViewById(R.id.collapser_text);

        expander.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expander.setVisibility(GONE);
                contactInfoContainer.setVisibility(VISIBLE);
                collapser.setVisibility(VISIBLE);
            }
        });

        collapser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                contactInfoContainer.setVisibility(GONE);
                collapser.setVisibility(GONE);
                expander.setVisibility(VISIBLE);
            }
        });

        setVisibility(GONE);
        contactInfoContainer.setVisibility(GONE);
        collapser.setVisibility(GONE);
        // Each space in the button labels becomes a line break, e.g. "A B" becomes "A\nB".
        callContactText.setText(callContactText.getText().toString().replace(" ", "\n"));
        sendEmailText.setText(sendEmailText.getText().toString().replace(" ","\n"));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // No children means onDetachedFromWindow removed them; init inflates them again, and
        // setItemData restores the content and shows the section again if the item is closed.
        if (getChildCount() == 0) {
            init(getContext());
            if (lastItem != null) {
                // The scroll view is cleared during the replay so that show does not scroll to the
                // top on each reattach, and is put back afterwards.
                ScrollView scrollView = parentScrollView;
                parentScrollView = null;
                setItemData(lastItem);
                parentScrollView = scrollView;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Listeners are dropped before the children are removed; init sets the expander and
        // collapser ones again, and setItemData sets the call and email ones.
        if (expander != null) {
            expander.setOnClickListener(null);
        }
        if (collapser != null) {
            collapser.setOnClickListener(null);
        }
        if (callContact != null) {
            callContact.setOnClickListener(null);
        }
        if (sendEmail != null) {
            sendEmail.setOnClickListener(null);
        }
        // After detach the section has no children left until it is attached again and rebuilt.
        removeAllViews();
        super.onDetachedFromWindow();
    }

    @SuppressWarnings("PMD.SimplifyBooleanReturns")// We have plenty of ifs so let's keep explicit here
    private User getContact(Item item) {
        if (item == null)
            return null;

        // Contact is shared only if there is no reserve price or it has been exceeded
        boolean validityReserve;
        // With no reserve price this is true; with a reserve price that has not been exceeded it
        // is false, so neither party gets a contact.
        validityReserve = !item.hasReservePrice || item.hasReservePriceExceeded;

        boolean userIsLoggedIn;
        User user = UserManager.getInstance().getCurrentUser();
        int userId = user.id;
        // An id of zero or below counts as logged out and yields null.
        userIsLoggedIn  = userId > 0;

        if (!userIsLoggedIn) {
            return null;
        }

        boolean userIsAuthor;
        boolean userIsWinner;

        userIsAuthor = userId == item.getSellerId();
        userIsWinner = userId == item.getWinningBidderId();

        // The seller sees the buyer and the winner sees the seller, each only when that record
        // exists with a positive id; e.g. user 7 as seller with buyerInfo id 12 and no reserve
        // returns buyerInfo. A user who is both seller and winner gets the buyer.
        if (userIsAuthor && validityReserve && item.buyerInfo != null && item.buyerInfo.id > 0) {
            return item.buyerInfo;
        }

        if (userIsWinner && validityReserve && item.sellerInfo != null && item.sellerInfo.id > 0) {
            return item.sellerInfo;
        }

        return null;
    }

    @Override
    public void setItemData(Item item) {
        String contactInfoNotAvailable;
        User contact = getContact(item);

        // Without a contact nothing changes, neither lastItem nor the visibility.
        if (contact == null)
            return;

        lastItem = item;

        // Worked out again here instead of taken from getContact; it picks the seller-side or
        // winner-side texts.
        boolean userIsAuthor = item.getSellerId() == UserManager.getInstance().getCurrentUser().id;

        if (userIsAuthor) {
            winningPrice.setText(Html.fromHtml(String.format(
                    getResources().getString(R.string.congratulations_selling_item),
                    CurrencyUtils.SmartDecimalFormat.getEuro(item.currentPrice))));
            expanderText.setText(getResources().getString(R.string.check_buyer_contact_info));
            collapserText.setText(getResources().getString(R.string.close_buyer_contact_info));
            callContactText.setText(getResources().getString(R.string.call_buyer));
            contactInfoNotAvailable = getResources().getString(R.string.buyer_contact_info_not_yet_available);
        } else {
            winningPrice.setText(Html.fromHtml(String.format(
                    getResources().getString(R.string.congratulations_winning_item),
                    CurrencyUtils.SmartDecimalFormat.getEuro(item.currentPrice))));
            expanderText.setText(getResources().getString(R.string.check_seller_contact_info));
            collapserText.setText(getResources().getString(R.string.close_seller_contact_info));
            callContactText.setText(getResources().getString(R.string.call_seller));
            contactInfoNotAvailable = getResources().getString(R.string.seller_contact_info_not_yet_available);
        }

        // The call label was just replaced, so its spaces are turned into line breaks again.
        callContactText.setText(callContactText.getText().toString().replace(" ", "\n"));

        // Username row
        username.setText(contact.username + " " + contact.amountBalance());

        // Show the contact address, or a fallback text if there is none
        if (Strings.isNullOrEmpty(contact.getAddressAsString())) {
            contactInfo.setText(contactInfoNotAvailable);
        } else {
            contactInfo.setText(contact.getAddressAsString());
        }

        // Both buttons are made visible first because an earlier call may have hidden them; each
        // then gets a listener only if its mobile number or email exists, and is hidden otherwise.
        callContact.setVisibility(View.VISIBLE);
        sendEmail.setVisibility(View.VISIBLE);
        // Set call phone button if there is mobile phone number shown in the contact info
        if (contact.address != null && !Strings.isNullOrEmpty(contact.address.mobile))
            callContact.setOnClickListener(new CallPhoneAction(contact.address.mobile));
        else
            callContact.setVisibility(View.GONE);

        // Set email button if there is email address shown in the contact info
        if (contact.address != null && !Strings.isNullOrEmpty(contact.address.email))
            sendEmail.setOnClickListener(new SendEmailAction(item.title, contact.address.email));
        else
            sendEmail.setVisibility(View.GONE);

        // Show the section once the item is closed
        if (item.isClosed()) {
            // Reached only for a closed item; for an open one the section keeps its current
            // visibility, which is GONE after init.
            show();
        }
    }

    private class CallPhoneAction implements View.OnClickListener {
        private String contactNumber;

        public CallPhoneAction(String contactNumber) {
            this.contactNumber = contactNumber;
        }

        @Override
        public void onClick(View v) {
            // ACTION_DIAL opens the dialer with the number filled in, without placing a call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + contactNumber));
            getContext().startActivity(intent);
        }
    }

    private class SendEmailAction implements View.OnClickListener {
        private String itemTitle;
        private String contactEmail;

        public SendEmailAction(String itemTitle, String contactEmail) {
            this.itemTitle = itemTitle;
            this.contactEmail = contactEmail;
        }

        @Override
        public void onClick(View v) {
            // A mailto SENDTO intent whose subject is the app name, a colon and the item title,
            // wrapped in a chooser.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", contactEmail, null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + ": " + itemTitle);
            getContext().startActivity(Intent.createChooser(
                    emailIntent, getResources().getString(R.string.send_email)));
        }
    }

    private void show() {
        setVisibility(VISIBLE);
        if (parentScrollView != null) {
            // Posted so the scroll runs after the section has been laid out; FOCUS_UP scrolls to
            // the top.
            parentScrollView.post(new Runnable() {
                @Override
                public void run() {
                    parentScrollView.fullScroll(View.FOCUS_UP);
                }
            });
        }

    }

    @Override
    public void setParentScrollView(ScrollView scrollView) {
        this.parentScrollView = scrollView;
    }

    /**
     * Reads the view's actual visibility.
     */
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }


}
