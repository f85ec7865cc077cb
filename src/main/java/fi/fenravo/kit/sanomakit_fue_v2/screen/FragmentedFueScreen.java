/*
 * Runs the FUE flow inside one activity by showing each screen as a FueContentFragment on the back
 * stack. onCreate reads the screen type and skip flag from saved state or intent extras and shows
 * that screen. BaseScreen's navigation then calls navigateToNextScreen or goToSkipPage, and both
 * end in goToNextScreen, which updates the skip flag and tag and commits a fragment replace. When
 * the back stack empties, the activity finishes, the listener is told, and FUE is released.
 */
package fi.fenravo.kit.sanomakit_fue_v2.screen;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import fi.fenravo.kit.sanomakit_base.SKLogger;
import fi.fenravo.kit.sanomakit_fue_v2.FUE;
import fi.fenravo.kit.sanomakit_fue_v2.FueActionListener;
import fi.fenravo.kit.sanomakit_fue_v2.FuePermissionProvider;
import fi.fenravo.kit.sanomakit_fue_v2.R;
import fi.fenravo.kit.sanomakit_fue_v2.fragment.FueContentFragment;
import fi.fenravo.kit.sanomakit_fue_v2.utils.FuePreferencesUtil;

/**
 * FUE Activity to be used as a base class for FUE screen implementations.
 */
public abstract class FragmentedFueScreen extends BaseScreen implements
        FragmentManager.OnBackStackChangedListener {

    /**
     * Tag of the fragment last shown: "skip" for a skip page, otherwise the screen type.
     * handleActionClick uses it to find the current fragment.
     */
    private String tag;

    @CallSuper
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initLayout();

        Bundle extras = getIntent().getExtras();
        // With neither extras nor saved state there is no screen type to show, so the activity
        // closes at once.
        if (extras == null && savedInstanceState == null) {
            finish();
        } else {
            // Saved state wins over the intent, so after recreation the screen that was showing is
            // restored rather than the first one.
            initValuesFromExtras(savedInstanceState == null ? extras : savedInstanceState);

            getSupportFragmentManager().addOnBackStackChangedListener(this);

            goToNextScreen(mScreenType, mIsSkipPage);
        }
	}

    private void initValuesFromExtras(final Bundle extras) {
        // fueActualScreenType is the key written by BaseScreen.onSaveInstanceState, and
        // fueScreenType is the key goToNextScreen puts into the extras.
        if (extras.containsKey("fueActualScreenType")) {
            mScreenType = extras.getString("fueActualScreenType");
        } else {
            mScreenType = extras.getString("fueScreenType");
        }
        mIsSkipPage = extras.getBoolean("fueIsSkipPage", false);
    }

    private FueContentFragment getFragmentWithArguments(final Bundle arguments) {
        final FueContentFragment fragment = new FueContentFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    private void initLayout() {
        mBackgroundImage = (ImageView) findViewById(R.id.backgroundImage);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.v2_activity_fue_fragmented;
    }

    @Override
    public void goToSkipPage() {
        goToNextScreen(mScreenType, true);
    }

    @Override
    protected void navigateToNextScreen(final String nextScreen) {
        mScreenType = nextScreen;
        // A skip page sits on the back stack above its screen, so it is popped before the next
        // screen is added.
        if (mIsSkipPage) {
            getSupportFragmentManager().popBackStack();
        }
        goToNextScreen(nextScreen, false);
    }

    private void goToNextScreen(final String screenType,
                                final boolean isSkip) {
        mIsSkipPage = isSkip;

        // Each fragment receives the intent's extras with fueScreenType set to the screen it
        // shows. An empty screenType leaves whatever fueScreenType the extras already hold.
        Bundle arguments = getIntent().getExtras();
        if (!TextUtils.isEmpty(screenType)) {
            arguments.putString("fueScreenType", screenType);
        }

        tag = mIsSkipPage ? "skip" : screenType;
        // After recreation the restored fragment already carries this tag, so it is not added
        // twice. Because all skip pages share "skip", any skip fragment already present blocks a
        // new one.
        if (getSupportFragmentManager().findFragmentByTag(tag) != null) {
            return;
        }

        final Fragment fragment = getFragmentWithArguments(arguments);

        // Set custom animations.
        final FragmentManager manager = getSupportFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();

        // The four ids come from overridable getters, so subclasses pick enter, exit and pop
        // animations for each screen type and skip flag.
        transaction.setCustomAnimations(getFragmentEnterAnimation(screenType, isSkip),
                getFragmentExitAnimation(screenType, isSkip),
                getFragmentPopEnterAnimation(screenType, isSkip),
                getFragmentPopExitAnimation(screenType, isSkip));

        transaction.replace(R.id.fragment_container, fragment,
                            mIsSkipPage ? "skip" : screenType);
        // Each screen goes on the back stack under its tag. Pops walk back through the shown
        // screens, and an empty stack makes onBackStackChanged end the flow.
        transaction.addToBackStack(tag);

        try {
            // commitAllowingStateLoss lets the change run even after state was saved. If the
            // commit still throws IllegalStateException, the error is only logged and no new
            // fragment is shown.
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            SKLogger.log(SKLogger.LogType.ERROR, "Actuvuty destroyed before fragment transaction's commit.", e);
        }
    }

    @Override
    protected void handleActionClick(@NonNull final Context context) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        // While the current content fragment can still swipe its description, the click is
        // consumed: the screen is not marked visited and the flow does not move on.
        if (fragment != null && fragment instanceof FueContentFragment) {
            if (((FueContentFragment) fragment).canSwipeDescription()) {
                return;
            }
        }
        // The screen is marked visited before the base class checks permissions, so it counts as
        // visited even when a permission request follows.
        FuePreferencesUtil.addVisitedScreen(context, mScreenType);
        super.handleActionClick(context);
    }

    /**
     * Monitors the backstack changes and pops the activity view as necessary.
     */
    @Override
    public void onBackStackChanged() {
        // In case there are no more entries, go to back to the starting activity.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // The listener gets false here, unlike the true that BaseScreen passes when the flow
            // runs to its end. finish() runs first and FUE is released last.
            finish();

            if (getActionListener() != null) {
                getActionListener().onFueFinished(this, false);
            }

            FUE.getInstance(this).release();
        }
    }

    /**
     * Default transition animations. BasicFueScreen overrides all four to return 0.
     */
    public int getFragmentEnterAnimation(final String screenType, final boolean isSkipPage) {
        return R.anim.fue_default_enter;
    }

    public int getFragmentExitAnimation(final String screenType, final boolean isSkipPage) {
        return R.anim.fue_default_exit;
    }

    public int getFragmentPopEnterAnimation(final String screenType, final boolean isSkipPage) {
        return R.anim.fue_finish_enter;
    }

    public int getFragmentPopExitAnimation(final String screenType, final boolean isSkipPage) {
        return R.anim.fue_finish_exit;
    }

    public abstract void applyAnimationForView(String screenType, View view, long delay,
                                               boolean isSkipPage);

    public abstract long getAnimationDelay(String screenType, boolean isSkipPage);

    public abstract long getAnimationInterval(String screenType, boolean isSkipPage);

    /**
     * The base returns null for both provider and listener, so BaseScreen skips permission
     * requests and listener callbacks unless a subclass returns real ones.
     */
    @CallSuper
    @Override
    @Nullable
    protected FuePermissionProvider getPermissionProvider() {
        return null;
    }

    @CallSuper
    @Override
    public FueActionListener getActionListener() {
        return null;
    }
}
