/*
 * Questions tab of an item view: it lists the item's questions that are not tied to one of its
 * offers and lets a user who is not the seller ask a new one. setItemData rebuilds the list and
 * compares the current user's id with the seller id to choose how each question is shown and
 * whether the ask button is visible. The ask button goes through openDialogIfLoggedInAsBuyer,
 * which shows a LoginDialog first when the user id is 0 and then opens AskQuestionDialog. On
 * success the OnItemUpdateListener receives the item id. Detaching drops every listener and child
 * view, and attaching again with no children re-inflates the layout and reapplies the last item.
 */
package fi.fenravo.huutonet.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.analytics.Analytics;
import fi.fenravo.huutonet.exeptions.ContactInfoRequiredException;
import fi.fenravo.huutonet.login.LoginDialog;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.Question;
import fi.fenravo.huutonet.ui.annotations.IgnoreInspection;
import fi.fenravo.huutonet.ui.annotations.UsedByLayouts;
import fi.fenravo.huutonet.ui.component.ModalDialog;

public class ItemQuestionsTab extends LinearLayout implements ItemDataObserver {
    @SuppressWarnings("unused")
    @IgnoreInspection
    private static final String LOG_TAG = ItemQuestionsTab.class.getSimpleName();

    private TextView noQuestionsView;
    private LinearLayout questionsList;
    private Button buttonAsk;
    private LoginDialog loginDialog;

    private OnItemUpdateListener onUpdateListener;
    private Item item;

    @UsedByLayouts
    public ItemQuestionsTab(Context context) {
        super(context);
        init(context);
    }

    @UsedByLayouts
    public ItemQuestionsTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @UsedByLayouts
    public ItemQuestionsTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.item_tab_questions, this);
        noQuestionsView = (TextView) findViewById(R.id.no_questions);
        questionsList = (LinearLayout) findViewById(R.id.questions);
        buttonAsk = (Button) findViewById(R.id.button_ask);
        buttonAsk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialogIfLoggedInAsBuyer(new ItemQuestionsTab.OpenAskQuestionDialog());
            }
        });
    }

    @Override
    public void setItemData(Item newItem) {
        if (newItem == null) {
            return;
        }
        // An item without a questions container is ignored completely, so the previous item and
        // its views stay in place.
        if (newItem.questions == null) {
            return;
        }

        this.item = newItem;

        // The result of getCurrentUser is dereferenced directly; signed-out users are recognised
        // elsewhere in this class by id 0.
        Integer userId = UserManager.getInstance().getCurrentUser().id;
        boolean currentUserIsSeller = (item.getSellerId() == userId);

        noQuestionsView.setVisibility(newItem.hasQuestions() ? GONE : VISIBLE);
        // Clearing first keeps repeated calls from adding the same questions twice.
        questionsList.removeAllViews();

        // Questions attached to an offer are not listed here
        for (Question q : newItem.questions.questions) {
            // A question is listed only when the item's offers return no offer for the question's
            // offer link.
            if (newItem.offers.getOffer(q.links.offer) == null) {
                QuestionComponent qc = new QuestionComponent(getContext());
                qc.setData(newItem, q, currentUserIsSeller);
                questionsList.addView(qc);
            }
        }

        // The seller gets no ask button.
        buttonAsk.setVisibility(currentUserIsSeller ? GONE : VISIBLE);
    }

    /**
     * Also hands the listener to the QuestionComponents that already exist. Components created by
     * a later setItemData do not get it, so call this after setItemData.
     */
    public void setOnItemUpdateListener(OnItemUpdateListener listener) {
        onUpdateListener = listener;

        for (int i = 0; i < questionsList.getChildCount(); i++) {
            View view = questionsList.getChildAt(i);
            if (view instanceof QuestionComponent) {
                ((QuestionComponent) view).setOnItemUpdateListener(onUpdateListener);
            }
        }
    }
    /**
     * Deferred step that runs only once the user is known to be signed in.
     */
    private interface OpenDialogAction {
        public void execute();
    }

    /**
     * A user id of 0 triggers the login dialog. After sign-in, a user who turns out to be the
     * seller gets the ask button hidden and the action is skipped; cancelling does nothing. The
     * dialog is kept in a field so that detaching can clear its listener.
     */
    private void openDialogIfLoggedInAsBuyer(final ItemQuestionsTab.OpenDialogAction action) {
        if(UserManager.getInstance().getCurrentUser().id == 0) {
            loginDialog = new LoginDialog(getContext());
            loginDialog.setOnSignInListener(new LoginDialog.OnSignInListener() {
                @Override
                public void onSignIn(String username, String password) {
                    if(UserManager.getInstance().getCurrentUser().id == item.getSellerId()) {
                        buttonAsk.setVisibility(GONE);
                        return;
                    }
                    action.execute();
                }

                @Override
                public void onCancel() {
                }
            });
            loginDialog.show();
        } else {
            action.execute();
        }
    }

    private class OpenAskQuestionDialog implements ItemQuestionsTab.OpenDialogAction {
        @Override
        public void execute() {
            // show returns the dialog, so the finished listener is attached right after it opens.
            AskQuestionDialog.show(getContext(), item)
                             .setOnDialogFinishedListener(new ItemQuestionsTab.DialogFinishedCallback());
            Analytics.sendStartQuestion(getContext(), item);
        }
    }

    private class DialogFinishedCallback implements ModalDialog.OnDialogFinishedListener {
        @Override
        public void onSuccess() {
            // Asks the owner to reload the item by its id so the new question appears.
            if (onUpdateListener != null) {
                onUpdateListener.onUpdate(item.id);
            }
        }

        @Override
        public void onError(Throwable e) {
            // A missing contact info error gets its own dialog; every other error shows its
            // message as a short toast.
            if (e instanceof ContactInfoRequiredException) {
                ContactInfoMissingDialog.show(getContext());
            } else {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCancel() {
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // No children means onDetachedFromWindow removed them. init re-inflates the layout and
        // rewires the ask button, and setItemData refills it from the stored item, returning early
        // if that item is null.
        if (getChildCount() == 0) {
            init(getContext());
            setItemData(item);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        onUpdateListener = null;

        if (loginDialog != null){
            loginDialog.setOnSignInListener(null);
        }
        if (buttonAsk != null) {
            buttonAsk.setOnClickListener(null);
        }

        // Clears the listener on each QuestionComponent before the views are removed.
        setOnItemUpdateListener(null);
        this.removeAllViews();
        super.onDetachedFromWindow();
    }
}
