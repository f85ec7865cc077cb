package fi.fenravo.huutonet.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import fi.fenravo.huutonet.ui.component.ObservedScrollView;

/**
 * A helper class for implementing sticky UI elements.
 */
public class Stickiness {

    private ObservedScrollView scrollView;
    private View stickyPlaceholder;
    private View stickyElement;

    private GlobalLayoutListener layoutListener;
    private ScrollListener scrollListener;

    /**
     * Creates a new sticky UI element on top of the specified scroll view.
     * @param scrollView The enclosing scroll view
     * @param stickyPlaceholder View inside the scroll view that marks the expected
     *                          position of the sticky element.
     * @param stickyElement The actual sticky element
     */
    public Stickiness(ObservedScrollView scrollView, View stickyPlaceholder, View stickyElement) {
        this.scrollView = scrollView;
        this.stickyPlaceholder = stickyPlaceholder;
        this.stickyElement = stickyElement;

        scrollListener = new ScrollListener();
        scrollView.setScrollListener(scrollListener);

        layoutListener = new GlobalLayoutListener();
        // Runs after every layout pass to keep the placeholder size and the element position in
        // sync. destroy() removes it.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Removes the layout and scroll listeners.
     */
    public void destroy() {
        if (layoutListener != null) {
            scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }

        if (scrollListener != null) {
            scrollView.removeCallbacks();
            scrollListener = null;
        }
    }

    /**
     * Translation is the larger of the placeholder's top and the scroll offset. With the
     * placeholder at 300, scrollY 100 gives 300 and scrollY 450 gives 450. The element follows the
     * content until it reaches the top, then stays pinned there.
     */
    private void reposition() {
        float y = Math.max(
                stickyPlaceholder.getTop(),
                scrollView.getScrollY());
        stickyElement.setTranslationY(y);
    }

    /**
     * A placeholder with no height takes the sticky element's height, so the content below leaves
     * room for it. This happens only while its height is 0 or less.
     */
    private void layoutPlaceholder() {
        if (stickyPlaceholder.getHeight() <= 0) {
            ViewGroup.LayoutParams params = stickyPlaceholder.getLayoutParams();
            params.height = stickyElement.getHeight();
            stickyPlaceholder.setLayoutParams(params);
        }
    }

    private class ScrollListener implements ObservedScrollView.ScrollViewListener {

        @Override
        public void onDownMotionEvent() {
            // Not handled
        }

        @Override
        public void onUpOrCancelMotionEvent() {
            // Not handled
        }

        @Override
        public void onScrollChanged(int y) {
            reposition();
        }
    }

    private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            layoutPlaceholder();
            reposition();
        }
    }
}
