package fi.fenravo.huutonet.item;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.analytics.Analytics;
import fi.fenravo.huutonet.controller.ItemController;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.ItemResponse;
import fi.fenravo.huutonet.model.Offer;
import fi.fenravo.huutonet.ui.component.SlidingButton;
import fi.fenravo.huutonet.utils.CurrencyUtils;
import fi.fenravo.huutonet.utils.DateUtils;
import fi.fenravo.huutonet.utils.LocalizationUtils;
import fi.fenravo.huutonet.utils.ScrollUtils;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

public class OfferComponent extends LinearLayout {

    private static final String LOG_TAG = OfferComponent.class.getSimpleName();
    private Item item;
    private TextView questionAuthor;
    private TextView questionTime;
    private TextView offerText;
    private TextView offerPrice;
    private TextView offerStatus;
    private TextView offerStatusTime;
    private TextView seller;
    private TextView answer;
    private TextView answerTime;
    private TextView answerOfferStatus;
    private TextView answerOfferPrice;
    private SlidingButton acceptOfferButton;
    private EditText offerReplyMessage;
    private Button refuseOfferButton;
    private SlidingButton offerCancelConfirmButton;

    private View replyButton;
    private View offerReplyDropdown;
    private View offerCancelButton;
    private View offerCancelDropdown;
    private FrameLayout answerBox;

    private boolean hasOfferReply;
    private boolean hasAnswer;
    private boolean isOfferAccepted;
    private boolean hasOfferText;
    private OnItemUpdateListener onUpdateListener;

    public OfferComponent(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.component_offer, this);
        findViews();
        initViews();
    }

    private void findViews() {
        questionAuthor = (TextView) findViewById(R.id.author);
        questionTime = (TextView) findViewById(R.id.question_time);
        offerText = (TextView) findViewById(R.id.question);
        offerPrice = (TextView) findViewById(R.id.offer_price);
        offerStatus = (TextView) findViewById(R.id.offer_status);
        offerStatusTime = (TextView) findViewById(R.id.status_time);
        replyButton = findViewById(R.id.button_reply);
        offerReplyDropdown = findViewById(R.id.offer_reply_dropdown);
        offerCancelButton = findViewById(R.id.button_cancel_offer);
        offerCancelDropdown = findViewById(R.id.offer_cancel_dropdown);
        offerCancelConfirmButton = (SlidingButton) findViewById(R.id.button_cancel_offer_confirm);
        offerReplyMessage = (EditText) findViewById(R.id.offer_reply_message);
        acceptOfferButton = (SlidingButton) findViewById(R.id.button_accept_offer);
        refuseOfferButton = (Button) findViewById(R.id.button_refuse_offer);
        answerBox = (FrameLayout) findViewById(R.id.answer_box);
        answer = (TextView) findViewById(R.id.answer);
        answerTime = (TextView) findViewById(R.id.answer_time);
        answerOfferStatus = (TextView) findViewById(R.id.answer_offer_status);
        answerOfferPrice = (TextView) findViewById(R.id.answer_offer_price);
        seller = (TextView) findViewById(R.id.seller);
    }

    private void initViews() {
        offerReplyDropdown.setVisibility(View.GONE);
        offerCancelDropdown.setVisibility(View.GONE);
        replyButton.setOnClickListener(new ReplyButtonClickListener());
        offerCancelButton.setOnClickListener(new CancelButtonClickListener());
    }

    @Override
    protected void onDetachedFromWindow() {
        onUpdateListener = null;
        replyButton.setOnClickListener(null);
        offerCancelButton.setOnClickListener(null);
        acceptOfferButton.setOnConfirmationListener(null);
        refuseOfferButton.setOnClickListener(null);
        offerCancelConfirmButton.setOnConfirmationListener(null);
        super.onDetachedFromWindow();
    }

    public void setOnItemUpdateListener(OnItemUpdateListener listener) {
        onUpdateListener = listener;
    }

    public void setItemData(Item item, Offer offer) {
        this.item = item;
        int loggedInUserId = UserManager.getInstance().getCurrentUser().id;
        boolean isOfferer = offer.getOffererUserId() == loggedInUserId;
        boolean isSeller = item.getSellerId() == loggedInUserId;

        setOfferData(offer, isSeller, isOfferer);
        setAnswerData(offer, isSeller);
        setVisibilities(isSeller, isOfferer);
    }

    private void setOfferData(Offer offer, boolean isSeller, boolean isOfferer) {
        String offerText = "";
        if (offer.message != null && !Strings.isNullOrEmpty(offer.message.content)) {
            offerText = offer.message.content;
            hasOfferText = true;
        }

        if ("accepted".equals(offer.status) || "refused".equals(offer.status) ||
                "cancelled".equals(offer.status)) {
            hasOfferReply = true;
        }

        if ("accepted".equals(offer.status)) {
            isOfferAccepted = true;
            answerBox.setActivated(true);
            answerOfferStatus.setActivated(true);
            answerOfferPrice.setActivated(true);
        }

        questionAuthor.setText(offer.offerer);
        this.questionTime.setText(DateUtils.convertISOtoLong(offer.created));
        this.offerText.setText(offerText);
        offerPrice.setText(CurrencyUtils.SmartDecimalFormat.getEuro(offer.amount));

        setOfferStatus(offer.status, offer.created, hasOfferReply);

        if (isSeller) {
            setupOfferReplyRequest(offer);
        }

        if (isOfferer) {
            setupOfferCancelRequest(offer);
        }
    }

    private void setOfferStatus(String status, String created, boolean hasOfferReply) {
        offerStatus.setText(getLongStatusText(status));
        if (hasOfferReply) {
            offerStatusTime.setText(DateUtils.convertISOtoLong(created));
        }
    }

    private void setAnswerData(Offer offer, boolean isSeller) {
        hasAnswer = offer != null && offer.answer != null
                && offer.answer.content != null;

        if (hasAnswer) {
            answer.setText(offer.answer.content);
            this.answerTime.setText(DateUtils.convertISOtoLong(offer.answer.modified));
            seller.setText(offer.answer.author);
        }

        if (isOfferAccepted) {
            answerOfferStatus.setText(getLongStatusText(offer.status));
            answerOfferPrice.setText(CurrencyUtils.SmartDecimalFormat.getEuro(offer.amount));
            answerTime.setText(DateUtils.convertISOtoLong(offer.created));
            seller.setText(item.seller);
        }
    }

    private String getLongStatusText(String status) {
        String resourceId = status + "_long";
        return LocalizationUtils.translateDataKeyword(getContext(), resourceId);
    }

    private void setVisibilities(boolean isSeller, boolean isOfferer) {
        replyButton.setVisibility(View.GONE);
        offerCancelButton.setVisibility(View.GONE);
        answerOfferStatus.setVisibility(View.GONE);
        answerOfferPrice.setVisibility(View.GONE);
        answerBox.setVisibility(View.GONE);
        answer.setVisibility(View.GONE);
        seller.setVisibility(View.GONE);
        offerText.setVisibility(hasOfferText ? View.VISIBLE : View.GONE);

        if (hasOfferReply || hasAnswer || isOfferAccepted) {
            if (hasAnswer || isOfferAccepted) {
                answerBox.setVisibility(View.VISIBLE);
                seller.setVisibility(View.VISIBLE);
            }
            if (hasAnswer) {
                answer.setVisibility(View.VISIBLE);
            }
            if (isOfferAccepted) {
                offerStatus.setVisibility(View.GONE);
                offerStatusTime.setVisibility(View.GONE);
                answerOfferStatus.setVisibility(View.VISIBLE);
                answerOfferPrice.setVisibility(View.VISIBLE);
            }
        } else if (isSeller && !item.isClosed() && item.bidderCount <= 0) {
            replyButton.setVisibility(View.VISIBLE);
        } else if (isOfferer && !item.isClosed() && item.bidderCount <= 0) {
            offerCancelButton.setVisibility(View.VISIBLE);
        }

    }

    private void setupOfferReplyRequest(final Offer offer) {
        acceptOfferButton.setOnConfirmationListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                OfferComponent.this.requestHandleOffer(offer, true);
            }
        });
        refuseOfferButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                OfferComponent.this.requestHandleOffer(offer, false);
            }
        });
    }

    private void requestHandleOffer(Offer offer, boolean accept) {
        if (item.isClosed()) {
            return;
        }
        if (offerReplyMessage.getText() == null) {
            return;
        }
        String message = offerReplyMessage.getText().toString();
        ItemController.getInstance().handleOffer(getContext(), item.id, offer.getId(), accept, message)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ReplyOfferObserver());
        if (accept) {
            Analytics.sendAcceptOffer(getContext(), item, offer.amount);
        } else {
            Analytics.sendRejectOffer(getContext(), item, offer.amount);
        }
    }

    private void setupOfferCancelRequest(final Offer offer) {
        if (offerCancelConfirmButton == null) {
            return;
        }
        offerCancelConfirmButton.setOnConfirmationListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (item.isClosed()) {
                    return;
                }
                ItemController.getInstance().cancelOffer(getContext(), item.id, offer.getId())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new CancelOfferObserver());
                Analytics.sendCancelOffer(getContext(), item, offer.amount);
            }
        });
    }

    private class ReplyOfferObserver implements Observer<ItemResponse> {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            Log.i(LOG_TAG, "Reply offer failed: " + e.getMessage());
            acceptOfferButton.resetState();
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onNext(ItemResponse response) {
            offerReplyDropdown.setVisibility(View.GONE);
            acceptOfferButton.resetState();
            hasOfferReply = true;
            if (onUpdateListener != null) {
                onUpdateListener.onUpdate(item.id);
            }
        }
    }

    private class CancelOfferObserver implements Observer<ItemResponse> {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            Log.i(LOG_TAG, "Cancel offer failed: " + e.getMessage());
            offerCancelConfirmButton.resetState();
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onNext(ItemResponse response) {
            offerCancelDropdown.setVisibility(View.GONE);
            offerCancelConfirmButton.resetState();
            hasOfferReply = true;
            String cancelled = "cancelled";
            String time = null;
            boolean showTime = false;
            OfferComponent.this.setOfferStatus(cancelled, time, showTime);
            OfferComponent.this.setVisibilities(false, true);
        }
    }

    private class ReplyButtonClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (item.isClosed()) {
                return;
            }
            toggleOfferReplyDropdown();
        }

        private void toggleOfferReplyDropdown() {
            if (offerReplyDropdown.getVisibility() == View.VISIBLE) {
                offerReplyDropdown.setVisibility(View.GONE);
            } else {
                offerReplyDropdown.setVisibility(View.VISIBLE);
                ScrollUtils.requestOnScreen(offerReplyDropdown);

                if (null != acceptOfferButton) {
                    acceptOfferButton.resumeAnimations();
                }
            }
        }
    }

    private class CancelButtonClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (item.isClosed()) {
                return;
            }
            if (offerCancelDropdown.getVisibility() == View.VISIBLE) {
                offerCancelDropdown.setVisibility(View.GONE);
            } else {
                offerCancelDropdown.setVisibility(View.VISIBLE);
                ScrollUtils.requestOnScreen(offerCancelDropdown);

                if (null != offerCancelConfirmButton) {
                    offerCancelConfirmButton.resumeAnimations();
                }
            }
        }
    }
}
