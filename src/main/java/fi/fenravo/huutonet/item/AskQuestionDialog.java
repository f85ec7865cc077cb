/*
 * A modal dialog in which the user types a question to an item's seller and sends it. The static
 * show sets the item before displaying the dialog, and onStart looks up the body views and wires
 * the send and cancel listeners. Sending fades in a status view, calls ItemController.makeQuestion
 * and observes the result on the main thread. A response hides the status, reports success to
 * onDialogFinishedListener and dismisses the dialog. An error hides the status and reports the
 * error, but the dialog stays open with the typed text.
 */
package fi.fenravo.huutonet.item;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.analytics.Analytics;
import fi.fenravo.huutonet.controller.ItemController;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.MakeQuestionResponse;
import fi.fenravo.huutonet.ui.component.ModalDialog;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

public class AskQuestionDialog extends ModalDialog {
    private static final String LOG_TAG = AskQuestionDialog.class.getSimpleName();
    /**
     * Returned to the ModalDialog base through getDialogHeightEstimation.
     */
    private final static int DIALOG_HEIGHT_ESTIMATION = 1000;

    private EditText question;
    private View statusView;
    private Button buttonSend;
    private Button buttonCancel;

    /**
     * Assigned by show(). It must be non-null before send is tapped, because AskQuestionAction
     * reads item.id.
     */
    private Item item;

    /**
     * The item is assigned before show() so it is already in place when onStart and any later
     * click run.
     */
    public static AskQuestionDialog show(Context context, Item item) {
        final AskQuestionDialog dialog = new AskQuestionDialog(context);
        dialog.item = item;
        dialog.show();
        return dialog;
    }

    public AskQuestionDialog(Context context) {
        super(context);
    }

    @Override
    protected void onStart() {
        super.onStart();
        question = (EditText) body.findViewById(R.id.ask_question);
        buttonSend = (Button) body.findViewById(R.id.button_send);
        buttonCancel = (Button) body.findViewById(R.id.button_cancel);
        statusView = body.findViewById(R.id.dialog_status);

        // The status view starts fully transparent, because showProgress animates its alpha rather
        // than toggling its visibility.
        statusView.setAlpha(0f);

        buttonSend.setOnClickListener(new AskQuestionAction());
        buttonCancel.setOnClickListener(new CancelAction());
    }

    /**
     * Removes the listeners, which are inner-class instances holding this dialog, when the window
     * goes away. The null checks cover a detach that happens before onStart has run.
     */
    @Override
    public void onDetachedFromWindow() {
        if (buttonSend!= null) {
            buttonSend.setOnClickListener(null);
        }

        if (buttonCancel != null) {
            buttonCancel.setOnClickListener(null);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected int getBodyLayout() {
        return R.layout.dialog_body_ask_question;
    }

    @Override
    protected String getHeader() {
        return getContext().getResources().getString(R.string.ask_seller);
    }

    @Override
    protected int getDialogHeightEstimation() {
        return DIALOG_HEIGHT_ESTIMATION;
    }

    private class CancelAction implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            dismiss();
        }
    }

    private class AskQuestionAction implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The text is sent exactly as typed, and nothing here checks for empty input.
            String content = question.getText().toString();

            showProgress(true);
            ItemController.getInstance()
                    .makeQuestion(getContext(), item.id, content)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new AskQuestionObserver());
            // The analytics event fires on the tap itself, before the request result is known and
            // whatever that result turns out to be.
            Analytics.sendPostQuestion(getContext(), item);
        }

    }

    public void showProgress(boolean show) {
        // config_shortAnimTime is a platform integer resource given in milliseconds.
        final int shortAnimTime = getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

        statusView.animate()
                .setDuration(shortAnimTime)
                .alpha(show ? 1f : 0f);
    }

    private class AskQuestionObserver implements Observer<MakeQuestionResponse> {

        @Override
        public void onCompleted() {}

        @Override
        public void onError(Throwable throwable) {
            // On failure the dialog is not dismissed, so the user can retry with the same text.
            Log.i(LOG_TAG, "Make question failed: " + throwable.getMessage());
            showProgress(false);
            if (onDialogFinishedListener != null) {
                onDialogFinishedListener.onError(throwable);
            }
        }

        @Override
        public void onNext(MakeQuestionResponse response) {
            // Only the first response triggers dismissal. onCompleted is left empty because this
            // method already finishes the flow.
            showProgress(false);
            if (onDialogFinishedListener != null) {
                onDialogFinishedListener.onSuccess();
            }
            dismiss();
        }
    }
}
