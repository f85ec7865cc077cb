package fi.fenravo.kit.sanomakit_fue_v2.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import fi.fenravo.kit.sanomakit_fue_v2.FUE;
import fi.fenravo.kit.sanomakit_fue_v2.FueActionListener;
import fi.fenravo.kit.sanomakit_fue_v2.FuePermissionProvider;
import fi.fenravo.kit.sanomakit_fue_v2.R;
import fi.fenravo.kit.sanomakit_fue_v2.model.BaseScreenData;
import fi.fenravo.kit.sanomakit_fue_v2.model.Button;
import fi.fenravo.kit.sanomakit_fue_v2.model.PermissionResult;
import fi.fenravo.kit.sanomakit_fue_v2.model.ScreenOrientation;
import fi.fenravo.kit.sanomakit_fue_v2.utils.FuePreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Base activity for all FUE screens.
 */
public abstract class BaseScreen extends AppCompatActivity {

    /**
     * 4 seconds, that is 4000 ms, the delay used by hideSkipPageAfterTime.
     */
    public static final long DEFAULT_TIME = TimeUnit.SECONDS.toMillis(4);

    protected String mScreenType;
    protected ImageView mBackgroundImage;

    /**
     * Stores the skipped pages by it's skipped screenType: { {@literal <}skippedScreenType,
     * {@literal <}originalScreenType>}.
     */
    protected Map<String, String> mSkippedScreenTypes = new HashMap<>();
    /**
     * Is this page a skip page.
     */
    protected boolean mIsSkipPage;

    private Handler skipHandler;
    private Handler finishHandler;

    /**
     * Each delayed action has its own Runnable instance because removeCallbacks only cancels that
     * exact instance. Re-arming continueAfterTime therefore never cancels a pending closeAfterTime
     * on the same handler.
     */
    private Runnable skipRunnable = new Runnable() {
        @Override
        public void run() {
            goToNextPage();
        }
    };

    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            setResult(Activity.RESULT_OK);
            finish();
        }
    };

    private Runnable continueRunnable = new Runnable() {
        @Override
        public void run() {
            goToNextPage();
        }
    };

    /**
     * Returns the UI orientation that this activity must support.
     *
     * @return the screen orientation requirement for this activity.
     */
    @NonNull
    protected abstract ScreenOrientation getSupportedScreenOrientation();

    /**
     * Sets the actual UI orientation based on the screen orientation information aquired from
     * {@link #getSupportedScreenOrientation()}. (In case if {@link #getSupportedScreenOrientation()}
     * returns {@link ScreenOrientation#BOTH} it is left up to the OS how to handle the running of
     * this activity.)
     */
    protected void ensureOrientation() {
        if(getSupportedScreenOrientation() == ScreenOrientation.BOTH) {
            return;
        }

        // API 18 and later request user-landscape, which follows the user's rotation lock. Older
        // versions fall back to sensor landscape. For portrait, newer versions request fixed
        // portrait instead.
        boolean canUseExtendedOrientations = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        int orientation = canUseExtendedOrientations ? ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE :
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

        if (getSupportedScreenOrientation() == ScreenOrientation.PORTRAIT) {
            orientation = canUseExtendedOrientations ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }

        setRequestedOrientation(orientation);
    }

    /**
     * Returns the layout id of this screen's view.
     *
     * @return the layout id of this screen's view.
     */
    protected abstract int getLayoutId();

    /**
     * Back press is ignored.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ensureOrientation();
        setContentView(getLayoutId());

        // FUE state is restored before reading the screen keys. These keys must match the ones
        // written in onSaveInstanceState.
        FUE.getInstance(this).restoreState(savedInstanceState);
        if(savedInstanceState != null) {
            mScreenType = savedInstanceState.getString("fueActualScreenType");
            mIsSkipPage = savedInstanceState.getBoolean("fueIsSkipPage");
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Written under the same keys that onCreate and onRestoreInstanceState read back.
        FUE.getInstance(this).saveState(outState);
        outState.putString("fueActualScreenType", mScreenType);
        outState.putBoolean("fueIsSkipPage", mIsSkipPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null) {
            mScreenType = savedInstanceState.getString("fueActualScreenType");
            mIsSkipPage = savedInstanceState.getBoolean("fueIsSkipPage");
        }
        // Restores FUE state again after onStart, from the same bundle that onCreate used.
        FUE.getInstance(this).restoreState(savedInstanceState);
    }

    /**
     * Runs the given action right away and goes to the next screen after the given time
     * elapsed.
     *
     * @param cancelTime - time to elapse in seconds.
     * @param action     - what to do on screen, run right away.
     */
    public void continueAfterTime(final int cancelTime, final Runnable action) {
        runRunnableAfterTime(continueRunnable, cancelTime, action);
    }

    /**
     * Runs the given action right away and closes the screen after the given time elapsed.
     *
     * @param cancelTime - time to elapse in seconds.
     * @param action     - what to do on screen, run right away.
     * @see BaseScreen#continueAfterTime(int, Runnable)
     */
    public void closeAfterTime(final int cancelTime, final Runnable action) {
        runRunnableAfterTime(finishRunnable, cancelTime, action);
    }

    /**
     * Runs the given runnable after elapsing specified time.
     *
     * @param runnable what should be executed after elapsing the specified time frame.
     * @param cancelTime - the elapse time in seconds.
     * @param action what should be executed on screen.
     */
    protected void runRunnableAfterTime(final Runnable runnable, final int cancelTime,
            final Runnable action) {

        // Input is in seconds, so 3 becomes 3000 ms.
        long millisTime = TimeUnit.SECONDS.toMillis(cancelTime);

        // Created lazily and bound to the looper of the calling thread.
        if (finishHandler == null) {
            finishHandler = new Handler();
        }
        // Remove existing runnable
        finishHandler.removeCallbacks(runnable);
        // The action is posted, not run inline. It runs on a later pass of the handler's looper,
        // before the delayed runnable.
        finishHandler.post(action);
        finishHandler.postDelayed(runnable, millisTime);
    }

    /**
     * On Action button clicked.
     *
     * @param view ffOnActionButton
     */
    public void onActionButtonClicked(final View view) {
        BaseScreenData data = getBaseScreenDataByScreenType();
        // Clicks are ignored when FUE has no data for the current screen type and skip flag.
        if (data == null) {
            return;
        }

        handleActionClick(view.getContext());
    }

    /**
     * Handles the action button click: requests missing permissions first, otherwise notifies
     * the listener and goes to the next page.
     *
     * @param context the context of the clicked view.
     */
    protected void handleActionClick(@NonNull Context context) {
        // Only permissions not yet granted are requested. When none are missing, the click falls
        // through to the listener with a granted result.
        if (getPermissionProvider() != null) {
            String[] permissions = getPermissionProvider().getPermissionForScreen(mScreenType);
            if (permissions != null) {
                List<String> missingPermissions = new ArrayList<>();
                for (String permission : permissions) {
                    if (ActivityCompat.checkSelfPermission(this, permission)
                            != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(permission);
                    }
                }

                if (!missingPermissions.isEmpty()) {
                    ActivityCompat.requestPermissions(
                            this,
                            missingPermissions.toArray(new String[missingPermissions.size()]),
                            2);

                    return;
                }
            }
        }

        boolean shouldOverrideDefaultActionButtonClicked = false;

        if (getActionListener() != null) {
            // The listener returns false to take over the click. True keeps the default move to
            // the next page.
            shouldOverrideDefaultActionButtonClicked = !getActionListener().onActionButtonClicked(
                    this, new PermissionResult(mScreenType, true));
        }
        if (!shouldOverrideDefaultActionButtonClicked) {
            goToNextPage();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 2 must match the one used in handleActionClick. isAllGranted starts true
        // only when results exist (an interrupted request gives empty arrays), and stays true
        // only while every result is PERMISSION_GRANTED.
        if (requestCode == 2) {
            boolean shouldOverrideDefaultActionButtonClicked = false;
            boolean isAllGranted = grantResults.length > 0;

            for(int grantResult : grantResults) {
                isAllGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }

            if (getActionListener() != null) {
                shouldOverrideDefaultActionButtonClicked =
                        !getActionListener().onActionButtonClicked(
                                this, new PermissionResult(
                                        mScreenType, isAllGranted, permissions, grantResults));
            }

            if (!shouldOverrideDefaultActionButtonClicked) {
                goToNextPage();
            }
        }
    }

    /**
     * On Extra button clicked.
     *
     * @param extraButtonText ffOnExtraButtonText
     */
    public void onExtraButtonClicked(final String extraButtonText) {
        if (getActionListener() == null) {
            return;
        }

        getActionListener().onExtraButtonClicked(this, mScreenType);
    }

    /**
     * On Left button clicked.
     *
     * @param view Left button {@link View}, the source of the click event.
     */
    public void onLeftButtonClicked(final View view) {
        BaseScreenData data = getBaseScreenDataByScreenType();
        if (data == null) {
            return;
        }

        boolean shouldOverrideDefaultLeftButtonClicked = false;

        if (getActionListener() != null) {
            // A false return from the listener suppresses the default button handling.
            shouldOverrideDefaultLeftButtonClicked = !getActionListener().onLeftButtonClicked(this,
                                                                                              mScreenType);
        }

        if (shouldOverrideDefaultLeftButtonClicked) {
            return;
        }

        handleButtonClick(view.getContext(), data.getLeftButton());
    }

    /**
     * On Right button clicked.
     *
     * @param view Right button {@link View}, the source of the click event.
     */
    public void onRightButtonClicked(final View view) {
        BaseScreenData data = getBaseScreenDataByScreenType();
        if (data == null) {
            return;
        }

        boolean shouldOverrideDefaultRightButtonClicked = false;

        if (getActionListener() != null) {
            shouldOverrideDefaultRightButtonClicked = !getActionListener().onRightButtonClicked(
                    this, mScreenType);
        }

        if (shouldOverrideDefaultRightButtonClicked) {
            return;
        }

        handleButtonClick(view.getContext(), data.getRightButton());
    }

    private void handleButtonClick(@NonNull final Context context, final Button button) {
        // A button without a URL advances the flow, checking skip page first, then the skip count,
        // then the next page. A button with a URL opens it in InternalWebView and the flow stays
        // on this screen.
        if (button == null || button.getUrl() == null) {
            final BaseScreenData data = getBaseScreenDataByScreenType();
            if (data == null) {
                return;
            }

            // The current screen is marked visited before any navigation happens.
            FuePreferencesUtil.addVisitedScreen(context, mScreenType);

            if (data.getSkip() != null) {
                goToSkipPage();
            } else if (data.getNumberOfSkippedPages() != 0) {
                goToNextPageAfterSkipNotRelevantPages(context, data.getNumberOfSkippedPages());
            } else {
                goToNextPage();
            }
        } else {
            startActivity(InternalWebView.prepareLaunchWithData(this, button));
        }
    }

    /**
     * Shows the skip page of the current screen.
     */
    protected abstract void goToSkipPage();

    private void goToNextPageAfterSkipNotRelevantPages(@NonNull final Context context,
                                                       int numberOfSkippedPages) {
        // Takes numberOfSkippedPages + 1 steps along the screen order. For example, 2 skipped
        // pages gives three steps: the first two screens are marked visited and the third becomes
        // the target. An empty screen type stops the walk early.
        String screenType = mScreenType;
        for (int i = 0; i < numberOfSkippedPages + 1; i++) {
            screenType = FUE.getInstance(this).getNextScreenType(screenType);

            if (TextUtils.isEmpty(screenType)) {
                break;
            }

            if (i < numberOfSkippedPages) {
                FuePreferencesUtil.addVisitedScreen(context, screenType);
            }
        }
        if (!TextUtils.isEmpty(screenType)) {
            // Remembers which screen jumped to the target, keyed by the target screen type.
            mSkippedScreenTypes.put(screenType, mScreenType);
            navigateToNextScreen(screenType);
        } else {
            // The order ran out while skipping, so the whole flow ends as completed.
            finishFue(true);
        }
    }

    private void finishFue(final boolean isFinished) {
        setResult(Activity.RESULT_OK);
        // The activity finishes before the listener is notified, and FUE is released last.
        finish();

        if (getActionListener() != null) {
            getActionListener().onFueFinished(this, isFinished);
        }
        FUE.getInstance(this).release();
    }


    /**
     * Goes to the next page, hiding the currently shown skip page, after
     * {@link BaseScreen#DEFAULT_TIME} elapsed.
     */
    public void hideSkipPageAfterTime() {
        // Restarting the timer cancels a pending hide, so only the latest call counts.
        if (skipHandler == null) {
            skipHandler = new Handler();
        }

        skipHandler.removeCallbacks(skipRunnable);
        skipHandler.postDelayed(skipRunnable, DEFAULT_TIME);
    }

    /**
     * Finishes current page and navigates to next page.
     */
    public void goToNextPage() {
        // canGoToNextScreen already navigates when a next screen exists. This branch only handles
        // the end of the order.
        boolean hasNext = canGoToNextScreen();

        if (!hasNext) {
            setResult(Activity.RESULT_OK);
            finish();

            // The listener is told and FUE is released only when the current screen type equals
            // the first screen type. Any other screen just finishes with RESULT_OK.
            if (mScreenType.equals(FUE.getInstance(this).getFirstScreenType())) {
                if (getActionListener() != null) {
                    getActionListener().onFueFinished(this, true);
                }

                FUE.getInstance(this).release();
            }
        }
    }

    /**
     * Navigation happens here as a side effect. The return value only reports whether a next
     * screen existed.
     */
    private boolean canGoToNextScreen() {
        String nextScreen = getNextScreenType();

        // Check if next data exist.
        if (!TextUtils.isEmpty(nextScreen)) {
            navigateToNextScreen(nextScreen);
        }
        return !TextUtils.isEmpty(nextScreen);
    }

    protected abstract void navigateToNextScreen(String nextScreen);

    @Nullable
    private String getNextScreenType() {
        return FUE.getInstance(this).getNextScreenType(mScreenType);
    }

    @Nullable
    private String getPreviousScreenType() {
        return FUE.getInstance(this).getPreviousScreenType(mScreenType);
    }

    @Nullable
    public BaseScreenData getBaseScreenDataByScreenType() {
        return FUE.getInstance(this).getBaseScreenDataByScreenType(mScreenType, mIsSkipPage);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            // An OK result from a started activity also finishes this screen with RESULT_OK. The
            // listener, when one exists, is notified and FUE released only on the first screen.
            if (mScreenType.equals(
                    FUE.getInstance(BaseScreen.this).getFirstScreenType())) {
                if (getActionListener() != null) {
                    getActionListener().onFueFinished(this, true);
                }
                FUE.getInstance(BaseScreen.this).release();
            }
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void finish() {
        if (finishHandler != null) {
            finishHandler.removeCallbacks(continueRunnable);
            finishHandler.removeCallbacks(finishRunnable);
        }
        if (skipHandler != null) {
            skipHandler.removeCallbacks(skipRunnable);
        }
        super.finish();
        // Must run after super.finish() so the finish animations replace the default transition.
        overridePendingTransition(R.anim.fue_activity_finish_enter, R.anim.fue_activity_finish_exit);
    }

    /**
     * Gets the {@link ImageView} that hosts this screen's background image.
     *
     * @return the {@link ImageView} that hosts this screen's background image.
     */
    public ImageView getBackgroundImage() {
        return mBackgroundImage;
    }

    /**
     * Indicates if the current page is a skip page or not.
     *
     * @return Returns {@code true} if the current page is a skip page, otherwise false.
     */
    public boolean isSkipPage() {
        return mIsSkipPage;
    }

    /**
     * Gets the actual screenType.
     *
     * @return actual screenType
     */
    public String getScreenType() {
        return mScreenType;
    }

    /**
     * Sets the actual screenType.
     *
     * @param screenType actual screenType
     */
    public void setScreenType(final String screenType) {
        this.mScreenType = screenType;
    }

    /**
     * Gets the callback handler.
     *
     * @return the {@link FueActionListener} attached to FUE with which interactions are made.
     */
    public abstract FueActionListener getActionListener();

    /**
     * Gets the permissions provider when calling {@link
     * ActivityCompat#requestPermissions(android.app.Activity, String[], int)}.
     *
     * @return a {@link FuePermissionProvider} implementation.
     */
    @Nullable
    protected abstract FuePermissionProvider getPermissionProvider();
}
