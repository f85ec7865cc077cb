/*
 * Base dialog that places a subclass's header and body layout into a shared modal layout, then
 * slides it up on show and down on dismiss. onCreate calls getHeader and getBodyLayout, so
 * subclasses must be ready to answer them then. show calls Dialog.show first and then starts the
 * slide-in and the fade-in of the top space. dismiss fades the top space out, then slides the
 * dialog down, and only closes the window when that slide ends. Tapping the close button or the
 * top space reports onCancel to the listener before dismissing.
 */
package fi.fenravo.huutonet.ui.component;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.fenravo.huutonet.R;

/**
 * Acts as a super class for all modal dialogs.
 * Animates the change of visibility and provides listener
 * interface for catching dialog's state changes
 */
public abstract class ModalDialog extends Dialog {

    /**
     * Distance in pixels that the dialog starts below, and slides back to, its resting place;
     * subclasses can change it with getDialogHeightEstimation.
     */
    private static final int DIALOG_HEIGHT_ESTIMATION = 900;
    private static final int INITIAL_DELAY = 10;
    private static final int QUICK_ANIMATION_DURATION = 100;
    /**
     * 100 + 150, so slides last 250 ms.
     */
    private static final int ANIMATION_DURATION = QUICK_ANIMATION_DURATION + 150;
    /**
     * The body is grown to at least 30% of the window content height.
     */
    private static final double MINIMUM_BODY_HEIGHT_PROPORTION = 0.3;

    protected OnDialogFinishedListener onDialogFinishedListener;
    protected View topEmptySpace;
    protected View dialogView;
    protected ViewGroup body;

    public ModalDialog(Context context) {
        super(context, R.style.ModalDialogAnimation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before the findViewById calls below can find anything.
        setContentView(R.layout.modal_dialog);
        body = (ViewGroup) findViewById(R.id.body);
        topEmptySpace = findViewById(R.id.top_empty_space);
        dialogView = findViewById(R.id.dialog);

        findViewById(R.id.button_close).setOnClickListener(new CancelDialogAction());
        topEmptySpace.setOnClickListener(new CancelDialogAction());

        ((TextView) findViewById(R.id.title)).setText(getHeader());
        // The subclass body layout is inflated and attached inside the body container.
        getLayoutInflater().inflate(getBodyLayout(), body);

        // Ensures that the body is not shorter than a minimum height.
        // MinimumHeightAssurance will not change the height if it is greater than minimum
        setOnShowListener(new MinimumHeightAssurance());
    }

    @Override
    public void onDetachedFromWindow() {
        if (onDialogFinishedListener != null) {
            // Clearing the listener means later close taps find null and report nothing.
            onDialogFinishedListener = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void show() {
        super.show();
        // dialogView exists only after onCreate, which the first super.show runs, so the offset is
        // set after that call.
        dialogView.setTranslationY(getDialogHeightEstimation());
        // Clearing the animator listener stops a DismissAnimationListener left from an earlier
        // dismiss from closing the dialog when this slide-in ends.
        dialogView.animate()
                .setStartDelay(INITIAL_DELAY)
                .setDuration(ANIMATION_DURATION)
                .setListener(null)
                .translationY(0);

        topEmptySpace.setAlpha(0.0f);
        topEmptySpace.animate()
                .setStartDelay(INITIAL_DELAY)
                .setDuration(ANIMATION_DURATION)
                .alpha(1.0f);
    }

    @Override
    public void dismiss() {
        // The top space fades out over 100 ms first.
        topEmptySpace.setAlpha(1.0f);
        topEmptySpace.animate()
                .setStartDelay(INITIAL_DELAY)
                .setDuration(QUICK_ANIMATION_DURATION)
                .alpha(0.0f);

        dialogView.setTranslationY(0);
        // The slide starts after the 100 ms fade and runs 250 ms, so the window closes about 350
        // ms after dismiss is called.
        dialogView.animate()
                .setStartDelay(QUICK_ANIMATION_DURATION)
                .setDuration(ANIMATION_DURATION)
                .translationY(getDialogHeightEstimation())
                .setListener(new DismissAnimationListener());
    }

    public void setOnDialogFinishedListener(OnDialogFinishedListener listener) {
        onDialogFinishedListener = listener;
    }

    abstract protected String getHeader();

    abstract protected int getBodyLayout();

    protected int getDialogHeightEstimation() {
        return DIALOG_HEIGHT_ESTIMATION;
    }

    public interface OnDialogFinishedListener {
        void onSuccess();
        void onCancel();
        void onError(Throwable t);
    }

    /**
     * Shared by the close button and the top space: it notifies the listener, then runs the
     * animated dismiss.
     */
    private class CancelDialogAction implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (onDialogFinishedListener != null) {
                onDialogFinishedListener.onCancel();
            }
            dismiss();
        }
    }

    private class MinimumHeightAssurance implements OnShowListener {
        @Override
        public void onShow(DialogInterface dialog) {

            // For example, a content height of 1920 px gives a minHeight of 576; the cast to int
            // truncates any fraction.
            double parent = getWindow().findViewById(android.R.id.content).getHeight();
            int minHeight = (int) (parent * MINIMUM_BODY_HEIGHT_PROPORTION);

            // The body is only ever made taller, never shorter.
            if (body.getHeight() < minHeight) {

                ViewGroup.LayoutParams params = body.getLayoutParams();
                params.height = minHeight;
                body.setLayoutParams(params);
            }
        }
    }

    private class DismissAnimationListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Calling Dialog.dismiss directly skips the overridden animated dismiss, so it does
            // not start the animation again.
            ModalDialog.super.dismiss();
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    }
}
