/*
 * Implements a slide-to-confirm button from a back layer with a label and an arrow, a front layer
 * clipped to the slid fraction of the width, and a flash overlay. This view takes all touches, and
 * the touch X as a fraction of the width drives the front layer. A gesture confirms only if it
 * starts in the left 35% and is released at 93% or more. Confirmation fires the listener once and
 * blocks input until resetState. An early release, too much vertical drift or a cancel animates
 * the front back to zero. While the button is idle, a Handler loop replays an arrow hint.
 */
package fi.fenravo.huutonet.ui.component;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.ui.Animated;

/**
 * FrameLayout component to be used like a button, but the user must drag the button
 * to the right to confirm the action
 * <p>
 * USAGE:<br /> use {@link SlidingButton#setOnConfirmationListener}
 * </p>
 */
public class SlidingButton extends FrameLayout implements Animated {

    protected View back;
    protected SlidingButtonFront front;
    protected FrameLayout flash;
    protected OnClickListener onConfirmationListener;
    /**
     * Fractions of the view width: a touch must start below 0.35 to count as a good slide and be
     * released at or above 0.93 to confirm.
     */
    protected static final float START_THRESHOLD = 0.35f;
    protected static final float END_THRESHOLD = 0.93f;
    protected static final int FLASH_DURATION = 350;
    protected static final int UNSLIDE_DURATION = 150;
    private static final String LOG_TAG = "SlidingButton";
    /**
     * In STATE_CONFIRMED every touch is ignored; only resetState, which setOnConfirmationListener
     * also calls, returns the button to STATE_NO_TOUCH.
     */
    private static final int STATE_NO_TOUCH = 0;
    private static final int STATE_BAD_SLIDE = 1;
    private static final int STATE_GOOD_SLIDE = 2;
    private static final int STATE_CONFIRMED = 3;
    /**
     * Pixels of vertical drift from the touch-down point, compared with getY differences.
     */
    private static final int VERTICAL_CANCEL_THRESHOLD = 180;
    private static final int HINT_ANIMATION_DURATION = 700;
    /**
     * Milliseconds between runs of the hint loop; a run starts the hint only when no slide is in
     * progress.
     */
    protected static final long HINT_ANIM_INTERVAL = 2300;
    protected int state = STATE_NO_TOUCH;
    protected View arrow;
    private String text;
    protected ObjectAnimator unslideAnimation;
    private float startingPercent = 0.0f;
    private Animation hintAnimation1;
    private Animation hintAnimation2;
    protected Handler hintAnimationHandler;
    protected Runnable hintAnimationRunner;
    protected boolean canHintAnimationRun;
    private float startTouchY;

    public SlidingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public SlidingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SlidingButton(Context context) {
        super(context, null);
        init(context, null);
    }

    private void init(final Context context, AttributeSet attrs) {
        // Attributes are read first so that the label text is ready for both layers created below.
        readAttributes(attrs);

        final LayoutInflater inflater = LayoutInflater.from(context);

        back = inflater.inflate(R.layout.component_slidingbutton_back, this, false);
        front = new SlidingButtonFront(context);
        flash = (FrameLayout) inflater.inflate(R.layout.component_slidingbutton_flash, this, false);
        arrow = back.findViewById(R.id.arrow);

        ((TextView) back.findViewById(R.id.text_view)).setText(text);
        ((TextView) front.findViewById(R.id.text_view)).setText(text);

        // The order of addView sets the drawing order. The flash is on top but starts fully
        // transparent, and the front covers the back only where its mask is open.
        addView(back);
        addView(front);
        addView(flash);
        flash.setAlpha(0f);
        state = STATE_NO_TOUCH;
        // This only prepares the loop; nothing is posted until resumeAnimations is called.
        initHintAnimationLoop();
    }

    @Override
    protected void onDetachedFromWindow() {
        onConfirmationListener = null;
        if (hintAnimation1 != null) {
            hintAnimation1.setAnimationListener(null);
            hintAnimation1 = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting every event keeps the child layers from handling touches, so the whole
        // gesture reaches onTouchEvent.
        return true;
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray ta = null;
        try {
            ta = getContext().obtainStyledAttributes(attrs, R.styleable.SlidingButton);
            // Index 0 is the first attribute of the SlidingButton styleable, and text is null if
            // it is absent. The array is recycled even if reading throws.
            text = ta.getString(0);
        } finally {
            if (ta != null) {
                ta.recycle();
            }
        }
    }

    /**
     * Return to the initial state
     */
    public void resetState() {
        state = STATE_NO_TOUCH;
        front.setPercentageShown(0f);
    }

    private void initHintAnimationLoop() {
        canHintAnimationRun = true;
        hintAnimationHandler = new Handler();
        hintAnimationRunner = new Runnable() {
            @Override
            public void run() {
                if (canHintAnimationRun) {
                    if (state == STATE_NO_TOUCH) {
                        startHintAnimation();
                    }
                    // The runnable reposts itself, so the loop runs until pauseAnimations clears
                    // the flag and removes the pending post.
                    hintAnimationHandler.postDelayed(hintAnimationRunner, HINT_ANIM_INTERVAL);
                }
            }
        };
    }

    /**
     * Start the looping hint animation
     */
    @Override
    public void resumeAnimations() {
        canHintAnimationRun = true;
        // Removing any pending post first keeps a single runner queued, even when resume is called
        // repeatedly.
        hintAnimationHandler.removeCallbacks(hintAnimationRunner);
        hintAnimationHandler.postDelayed(hintAnimationRunner, HINT_ANIM_INTERVAL);
    }

    /**
     * Stop the looping hint animation
     */
    @Override
    public void pauseAnimations() {
        canHintAnimationRun = false;
        hintAnimationHandler.removeCallbacks(hintAnimationRunner);
    }

    public void setOnConfirmationListener(OnClickListener listener) {
        onConfirmationListener = listener;
        resetState();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (state == STATE_CONFIRMED) {
            return true;
        }
        // Touch X as a fraction of the width; for example, x = 150 px on a 500 px view gives 0.3.
        float percentage = event.getX() / (float) getWidth();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops parents from taking over the drag. The request is released on up, on
                // cancel and on a vertical abort.
                requestDisallowInterceptTouchEvent(true);
                startingPercent = percentage;
                // Stops a running unslide or hint so that the front follows the finger from this
                // touch.
                cancelAnimations();
                setStateAtStart();
                setSlidingPercentageAccordingToState(percentage);
                startTouchY = event.getY();
                break;

            case MotionEvent.ACTION_UP:
                requestDisallowInterceptTouchEvent(false);
                // Confirms only a good-zone slide released at 0.93 or more. For example, a slide
                // that starts at 0.2 confirms if lifted at 0.95 and snaps back if lifted at 0.9.
                if (state != STATE_GOOD_SLIDE || percentage < END_THRESHOLD) {
                    unslide(event);
                } else {
                    completeGoodSlide();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                setSlidingPercentageAccordingToState(percentage);
                // After a vertical abort the state is STATE_NO_TOUCH, so later moves in the same
                // gesture leave the front alone until the next touch-down.
                if (state != STATE_NO_TOUCH
                        && Math.abs(event.getY() - startTouchY) > VERTICAL_CANCEL_THRESHOLD) {
                    requestDisallowInterceptTouchEvent(false);
                    unslide(event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                requestDisallowInterceptTouchEvent(false);
                if (state != STATE_NO_TOUCH) {
                    unslide(event);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void setStateAtStart() {
        if (startingPercent < START_THRESHOLD) {
            state = STATE_GOOD_SLIDE;
        } else {
            state = STATE_BAD_SLIDE;
        }
    }

    private void cancelAnimations() {
        if (unslideAnimation != null) {
            unslideAnimation.cancel();
        }
        if (hintAnimation1 != null) {
            hintAnimation1.cancel();
        }
        if (hintAnimation2 != null) {
            hintAnimation2.cancel();
        }
    }

    private void setSlidingPercentageAccordingToState(float percentage) {
        if (state == STATE_GOOD_SLIDE) {
            front.setPercentageShown(percentage);
        } else if (state == STATE_BAD_SLIDE) {
            // Modify the percentage so that even if the movement was started on the wrong side,
            // the front will be moved to the right by half the moved distance
            front.setPercentageShown(Math.max(0f, (percentage - startingPercent) * 0.5f));
        }
    }

    private void completeGoodSlide() {
        state = STATE_CONFIRMED;
        // The front is fully revealed and its progress bar shown, then the flash overlay fades
        // from opaque to transparent over 350 ms.
        front.setPercentageShown(100f);
        flash.setAlpha(1f);
        front.showProgressBar();

        ObjectAnimator flashFadeAnimation = ObjectAnimator.ofFloat(flash, "alpha", 1f, 0f);
        flashFadeAnimation.setDuration(FLASH_DURATION);
        flashFadeAnimation.start();

        // The listener runs after the state is set to confirmed, so touches during and after it
        // are ignored.
        if (onConfirmationListener != null) {
            onConfirmationListener.onClick(this);
        }
    }

    private void unslide(MotionEvent event) {
        // Drives SlidingButtonFront's percentageShown getter and setter from the current value
        // down to 0 over 150 ms.
        unslideAnimation = ObjectAnimator.ofFloat(
                front,
                "percentageShown",
                front.getPercentageShown(),
                0f
        );
        unslideAnimation.setDuration(UNSLIDE_DURATION);
        unslideAnimation.start();
        // The state resets at once rather than when the animation ends, so a new touch-down can
        // cancel the animation and start over.
        state = STATE_NO_TOUCH;
    }

    /**
     * Animate from left to right and then back. It's there just to tell users there is
     * a power behind this button
     */
    public void startHintAnimation() {
        // The arrow moves right by the full button width over 700 ms. The second animation then
        // brings it in from one arrow width to the left back to its place in 350 ms.
        hintAnimation1 = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.ABSOLUTE, getWidth(),
                TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.ABSOLUTE, 0.0f
        );
        hintAnimation1.setDuration(HINT_ANIMATION_DURATION);
        hintAnimation1.setFillBefore(true);
        hintAnimation1.setFillAfter(true);
        hintAnimation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Chains the second leg. hintAnimation2 is assigned below before the first
                // animation starts, so it is set by the time this runs.
                arrow.startAnimation(hintAnimation2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        hintAnimation2 = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, -arrow.getWidth(),
                TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.ABSOLUTE, 0.0f
        );
        hintAnimation2.setDuration(HINT_ANIMATION_DURATION / 2);
        hintAnimation2.setFillBefore(true);
        hintAnimation2.setFillAfter(true);

        arrow.startAnimation(hintAnimation1);
    }
}
