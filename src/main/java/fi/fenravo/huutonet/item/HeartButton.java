package fi.fenravo.huutonet.item;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.User;
import fi.fenravo.huutonet.ui.component.FontIcon;

import rx.Observer;

/**
 * This class implements a toggle style heart icon indicating whether the item is contained in the favorite list.
 */
public class HeartButton extends FrameLayout implements ItemDataObserver {

    /** the item for which the heart button has been instantiated */
    private Item item;
    /** true if the item is in the favorites */
    private boolean isFavorite;
    /** subscription for user favorite list changes */
    private UserFavoritesObserver favoritesObserver;
    /** animates fading heart icon when tapped */
    private ObjectAnimator touchAnim;
    /** heart icon visible while tapping */
    private FontIcon touchEffect;
    /** heart icon visible when in favorites */
    private FontIcon onIcon;
    /** heart icon visible when not in favorites */
    private FontIcon offIcon;
    /** true if user interaction will have an effect */
    private boolean isInteractionEnabled;

    /**
     * Each constructor runs the same init, so the view behaves the same however it is created.
     */
    public HeartButton(Context context) {
        super(context);
        init(context);
    }

    public HeartButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HeartButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.heart_button, this);
        onIcon          = (FontIcon) findViewById(R.id.heart_on);
        offIcon         = (FontIcon) findViewById(R.id.heart_off);
        touchEffect     = (FontIcon) findViewById(R.id.heart_touch);

        setOnClickListener(new ToggleFavoriteAction());

        // Start as not a favorite until setItemData reads the current user.
        isFavorite = false;
        onIcon.setVisibility(GONE);
        offIcon.setVisibility(VISIBLE);

        // initialize heart touch effect
        touchEffect.setVisibility(VISIBLE); // the alpha animation only shows on a visible view
        // Fully transparent, so the touch heart shows only while the fade animation runs.
        touchEffect.setAlpha(0);

        favoritesObserver = new UserFavoritesObserver();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setOnClickListener(new ToggleFavoriteAction());
        // Registered on each attach; unregistered in onDetachedFromWindow.
        UserManager.getInstance().registerFavoriteObserver(favoritesObserver);
    }

    @Override
    protected void onDetachedFromWindow() {
        setOnClickListener(null);
        if(touchAnim != null) {
            touchAnim.cancel();
            touchAnim = null;
        }
        // Stops favorite-list callbacks from reaching this view after it leaves the window.
        UserManager.getInstance().unregisterFavoriteObserver(favoritesObserver);
        super.onDetachedFromWindow();
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    @Override
    public void setItemData(Item item) {
        this.item = item; //TODO: Make HeartButton use item id instead of the entire item object so we can ditch this interface..
        User user = UserManager.getInstance().getCurrentUser();
        // With no signed-in user the item counts as not a favorite.
        isFavorite = user != null && user.isItemFavorite(this.item);
        onIcon.setVisibility(isFavorite ? VISIBLE : GONE);
        offIcon.setVisibility(isFavorite ? GONE : VISIBLE);
    }

    public void setInteractionEnabled(boolean interactionEnabled) {
        isInteractionEnabled = interactionEnabled;
    }

    private class ToggleFavoriteAction implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Clicks do nothing until setInteractionEnabled(true) is called; the flag starts
            // false.
            if(!isInteractionEnabled) return;

            if(isFavorite) {
                // Uses the item set by setItemData, so a click before that has no item to act on.
                UserManager.getInstance().removeFavorite(getContext(), item.id);
            } else {
                UserManager.getInstance().addFavorite(getContext(), item);
            }
        }
    }

    private class UserFavoritesObserver implements Observer<User> {
        @Override
        public void onCompleted() { }

        @Override
        public void onError(Throwable e) { }

        @Override
        public void onNext(User user) {
            // favorite state of this item in the emitted user's list
            boolean wasFavorite = isFavorite;
            isFavorite = user.isItemFavorite(item);
            onIcon.setVisibility(isFavorite ? VISIBLE : GONE);
            offIcon.setVisibility(isFavorite ? GONE : VISIBLE);
            if(isFavorite == wasFavorite) return;

            // animate heart burst from toggle
            if(touchAnim != null) touchAnim.cancel();
            touchAnim = new ObjectAnimator();
            // Fades the touch heart from opaque to transparent over 400 ms.
            touchAnim = ObjectAnimator.ofFloat(touchEffect, "alpha", 1, 0);
            touchAnim.setDuration(400);
            touchAnim.start();
        }
    }

}
