/*
 * Shows one question on an item page with its answer, and lets an author reply to an unanswered
 * one. The constructor inflates the layout, finds the child views and wires the reply toggle.
 * setData fills the question text, works out whether an answer exists, then sets which parts are
 * visible, so setAnswerData must run before setVisibilities. For an author viewing an unanswered
 * question, a click listener sends the typed text through ItemController; on success an inner
 * observer hides the drop-down and notifies the OnItemUpdateListener. Listeners are dropped on
 * detach and put back on attach.
 */
package fi.fenravo.huutonet.item;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.analytics.Analytics;
import fi.fenravo.huutonet.controller.ItemController;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.ItemResponse;
import fi.fenravo.huutonet.model.Question;
import fi.fenravo.huutonet.utils.DateUtils;
import fi.fenravo.huutonet.utils.ScrollUtils;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

public class QuestionComponent extends LinearLayout {
    private static final String LOG_TAG = "QuestionComponent";

    /**
     * Set by setData; its id is sent with the answer and passed to onUpdate, and it goes to each
     * analytics call.
     */
    private Item item;

    private TextView questionAuthor;
    private TextView questionTime;
    private TextView questionContent;
    private View replyButton;

    private View answerDropdown;
    private EditText answerMessage;
    private Button answerButton;
    private Button cancelAnswerButton;

    private TextView answer;
    private TextView answerTime;
    private TextView seller;

    /**
     * Worked out in setAnswerData and read by setVisibilities; also set to true after a successful
     * send.
     */
    private boolean hasAnswer;

    private OnItemUpdateListener onUpdateListener;

    /**
     * Kept so that onAttachedToWindow can put it back after onDetachedFromWindow cleared the
     * answer button; stays null unless setupAnswerRequest ran.
     */
    private View.OnClickListener answerClickListener;

    public QuestionComponent(Context context) {
        super(context);
        // The layout is inflated into this before findViews looks the children up in it, and
        // initViews in turn needs the fields findViews sets.
        LayoutInflater.from(context).inflate(R.layout.component_question, this);
        findViews();
        initViews();
    }

    private void findViews() {
        // Question section views
        questionAuthor = (TextView) findViewById(R.id.author);
        questionTime = (TextView) findViewById(R.id.question_time);
        questionContent = (TextView) findViewById(R.id.question);
        replyButton = findViewById(R.id.button_reply);

        // Answer drop-down views
        answerDropdown = findViewById(R.id.answer_dropdown);
        answerMessage = (EditText) findViewById(R.id.answer_message);
        answerButton = (Button) findViewById(R.id.button_answer);
        cancelAnswerButton = (Button) findViewById(R.id.button_cancel_answer);

        // Answer section views
        answer = (TextView) findViewById(R.id.answer);
        answerTime = (TextView) findViewById(R.id.answer_time);
        seller = (TextView) findViewById(R.id.seller);
    }

    private void initViews() {
        answerDropdown.setVisibility(View.GONE);
        replyButton.setOnClickListener(new ReplyButtonClickListener());
        // Reply and cancel toggle the same drop-down, so cancel simply closes it when it is open.
        cancelAnswerButton.setOnClickListener(new ReplyButtonClickListener());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the update listener and the reply and answer click listeners while off screen;
        // onAttachedToWindow restores the two click listeners.
        onUpdateListener = null;
        replyButton.setOnClickListener(null);
        answerButton.setOnClickListener(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        replyButton.setOnClickListener(new ReplyButtonClickListener());
        if (answerClickListener != null)
            answerButton.setOnClickListener(answerClickListener);
    }

    public void setOnItemUpdateListener(OnItemUpdateListener listener) {
        onUpdateListener = listener;
    }

    /**
     * Order matters: setAnswerData computes hasAnswer, which setVisibilities reads; reversed, the
     * visibility would follow the previously bound question.
     */
    public void setData(Item item, Question question, boolean userIsAuthor) {
        this.item = item;

        setQuestionData(question);
        setAnswerData(question, userIsAuthor);
        setVisibilities(userIsAuthor);
    }

    private void setQuestionData(Question question) {
        questionAuthor.setText(question.author);
        // The question time uses the basic date format, while the answer time uses the long one.
        questionTime.setText(DateUtils.convertISOtoBasic(question.modified));
        questionContent.setText(question.content);
    }

    private void setAnswerData(Question question, boolean userIsAuthor) {
        // An answer counts only when the question, its answer and the answer content are all
        // non-null; for example, an answer object with null content is treated as unanswered.
        hasAnswer = question != null && question.answer != null && question.answer.content != null;
        if (hasAnswer) {
            answer.setText(question.answer.content);
            answerTime.setText(DateUtils.convertISOtoLong(question.answer.modified));
            seller.setText(question.answer.author);

        } else if (userIsAuthor) {
            // Only an author of an unanswered question gets a send listener; other viewers get
            // nothing set here, and setVisibilities shows a notice instead.
            setupAnswerRequest(question);
        }
    }

    private void setupAnswerRequest(final Question question) {
        // Skips setup without a sound if either view is missing, which leaves answerClickListener
        // unchanged.
        if (answerButton == null || answerMessage == null)
            return;

        answerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null text sends nothing, but an empty string is still sent as it is.
                if (answerMessage.getText() == null) {
                    return;
                }

                String message = answerMessage.getText().toString();
                // Results are observed on the main thread because SendAnswerObserver changes
                // views.
                ItemController.getInstance().answerQuestion(QuestionComponent.this.getContext(), item.id, question.getId(), message)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SendAnswerObserver());
                // Sent as soon as the request starts, whether or not it later succeeds.
                Analytics.sendPostAnswer(QuestionComponent.this.getContext(), item);
            }
        };
        answerButton.setOnClickListener(answerClickListener);
    }

    private void setVisibilities(boolean userIsAuthor) {
        // Everything is hidden first so that a component bound again to another question keeps no
        // visibility from the previous one.
        replyButton.setVisibility(View.GONE);
        answerDropdown.setVisibility(View.GONE);
        answer.setVisibility(View.GONE);
        answerTime.setVisibility(View.GONE);
        seller.setVisibility(View.GONE);

        if (hasAnswer) {
            answer.setVisibility(View.VISIBLE);
            answerTime.setVisibility(View.VISIBLE);
            seller.setVisibility(View.VISIBLE);
        } else if (userIsAuthor) {
            replyButton.setVisibility(View.VISIBLE);
        } else {
            // For a viewer who is not the author, with no answer yet, the notice is looked up by
            // resource name at run time and shown in the answer-time view.
            String identifier = "seller_has_not_yet_answered";
            Resources resources = getContext().getResources();
            int stringId = resources.getIdentifier(identifier,
                    "string", getContext().getPackageName());
            String text = resources.getString(stringId);
            answerTime.setText(text);
            answerTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives the result of the answer request; onError logs the throwable's message and shows it
     * in a toast.
     */
    private class SendAnswerObserver implements Observer<ItemResponse> {
        @Override
        public void onError(Throwable e) {
            Log.i(LOG_TAG, "Make answer failed: " + e.getMessage());
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onNext(ItemResponse ignore) {
            // On success the drop-down closes and hasAnswer is set, but the answer views are
            // neither filled nor shown here; the listener receives the item id.
            answerDropdown.setVisibility(GONE);
            hasAnswer = true;
            if (onUpdateListener != null)
                onUpdateListener.onUpdate(item.id);
        }

        @Override
        public void onCompleted() {

        }
    }

    /**
     * Shared by the reply and cancel buttons; opening scrolls the drop-down into view and sends
     * start-answer analytics, while closing sends nothing.
     */
    private class ReplyButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            toggleAnswerDropdown();
        }

        private void toggleAnswerDropdown() {
            if (answerDropdown.getVisibility() == VISIBLE) {
                answerDropdown.setVisibility(GONE);
            } else {
                answerDropdown.setVisibility(View.VISIBLE);
                ScrollUtils.requestOnScreen(answerDropdown);
                Analytics.sendStartAnswer(getContext(), item);
            }
        }
    }
}
