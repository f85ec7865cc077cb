/*
 * Gives the fragmented FUE flow a concrete screen with nothing extra. Orientation is left to the
 * system, and every fragment transition and animation timing is zero. Per-view animation does
 * nothing, and there is no permission provider or action listener.
 */
package fi.fenravo.kit.sanomakit_fue_v2.screen;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import fi.fenravo.kit.sanomakit_fue_v2.FueActionListener;
import fi.fenravo.kit.sanomakit_fue_v2.FuePermissionProvider;
import fi.fenravo.kit.sanomakit_fue_v2.model.ScreenOrientation;

/**
 * FueScreen with BOTH orientations and nothing else.
 */
public class BasicFueScreen extends FragmentedFueScreen {

    @NonNull
    @Override
    protected ScreenOrientation getSupportedScreenOrientation() {
        return ScreenOrientation.BOTH;
    }

    @Override
    public int getFragmentEnterAnimation(final String screenType, final boolean isSkipPage) {
        // Zero for each of the four ids passed to setCustomAnimations means no animation for that
        // transition, replacing the defaults inherited from FragmentedFueScreen.
        return 0;
    }

    @Override
    public int getFragmentExitAnimation(final String screenType, final boolean isSkipPage) {
        return 0;
    }

    @Override
    public int getFragmentPopEnterAnimation(final String screenType, final boolean isSkipPage) {
        return 0;
    }

    @Override
    public int getFragmentPopExitAnimation(final String screenType, final boolean isSkipPage) {
        return 0;
    }

    @Override
    public long getAnimationDelay(final String screenType, final boolean isSkipPage) {
        return 0;
    }

    @Override
    public long getAnimationInterval(final String screenType, final boolean isSkipPage) {
        return 0;
    }

    @Nullable
    @Override
    protected FuePermissionProvider getPermissionProvider() {
        // With a null provider, BaseScreen.handleActionClick requests no permissions and goes
        // straight to the next page.
        return null;
    }

    @Override
    public void applyAnimationForView(final String screenType, final View view, final long delay,
                                      final boolean isSkipPage) {
    }

    @Override
    public FueActionListener getActionListener() {
        // A null listener makes BaseScreen take every default path: buttons advance or skip pages,
        // and finishing notifies no one.
        return null;
    }
}
