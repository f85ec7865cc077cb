/*
 * Drives the privacy control center's screens the way the app opens them. Each step clicks
 * something, takes the Intent Robolectric recorded as the next started activity, checks its target
 * class and builds that activity from it. The open helper does this for the settings list and one
 * of its rows. The assertions then look at what the screens store through PrivacyPreferenceUtil or
 * SharedPreferences, what they pass to the Engine, and what they show.
 */
package fi.fenravo.kit.sanomakit_controlcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import fi.fenravo.huutonet.AppTestBase;
import fi.fenravo.huutonet.HuutoNetApplication;
import fi.fenravo.huutonet.search.SearchActivity;
import fi.fenravo.kit.sanomakit_analytics_base.Engine;
import fi.fenravo.kit.sanomakit_controlcenter.model.LocationAccessMode;
import fi.fenravo.kit.sanomakit_controlcenter.screen.AboutScreen;
import fi.fenravo.kit.sanomakit_controlcenter.screen.InternalWebView;
import fi.fenravo.kit.sanomakit_controlcenter.screen.LocationSettingsScreen;
import fi.fenravo.kit.sanomakit_controlcenter.screen.PrivacySettingScreen;
import fi.fenravo.kit.sanomakit_controlcenter.screen.TargetingSettingsScreen;
import fi.fenravo.kit.sanomakit_controlcenter.utils.PrivacyPreferenceUtil;

/**
 * The privacy control center as the app joins it: the search hub's menu, the settings list, and
 * the location, targeting and terms pages.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyControlCenterJobsTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void searchHubMenuOpensSettingsList() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // performIdentifierAction returns true only if the menu handled the item. The screen it
        // starts is read back through getNextStartedActivity.
        assertTrue(shadowOf(search).getOptionsMenu().performIdentifierAction(fi.fenravo.huutonet.R.id.menu_privacy_settings, 0));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PrivacySettingScreen.class.getName(), started.getComponent().getClassName());

        View list = Robolectric.buildActivity(PrivacySettingScreen.class, started).setup().get()
                .findViewById(R.id.list);
        // The list fills after setup, so the test waits for the header text before looking for
        // each row.
        waitForText(list, "TIETOSUOJA-ASETUKSET");
        for (String row : new String[] {"Sijainti", "Kohdennettu mainonta", "TIETOA", "Käyttöehdot", "Tietosuojaseloste"}) {
            assertNotNull(row, findText(list, row));
        }
    }

    @Test
    public void locationLabelAsksPermissionAndStoresGrantedAccess() throws Exception {
        Activity screen = open("Sijainti", LocationSettingsScreen.class);
        View root = screen.getWindow().getDecorView();
        // Choosing Aina must first request ACCESS_FINE_LOCATION, read back from the shadow
        // activity's last permission request.
        findText(root, "Aina").performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        // The grant is recorded on the shadow application and delivered by calling
        // onRequestPermissionsResult directly, as the system would after the dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(LocationAccessMode.ALWAYS, PrivacyPreferenceUtil.getPreviouslySetLocationAccessMode(app));
        assertTrue(Engine.getInstance().isOptedInLocation());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.location_access_seekbar);
        // The seek bar's stop for ALWAYS is at 8.
        assertEquals(8, seekBar.getProgress());

        // A drag that ends between the stops snaps to the nearest one.
        seekBar.setProgress(5);
        ((SeekBar.OnSeekBarChangeListener) ((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).onStopTrackingTouch(seekBar);
        // Progress 5 must snap to 4, the stop that stores WHILE_USING_THE_APP. The fragment in
        // fragment_container is called as the listener because setProgress alone ends no touch.
        assertEquals(4, seekBar.getProgress());
        assertEquals(LocationAccessMode.WHILE_USING_THE_APP, PrivacyPreferenceUtil.getPreviouslySetLocationAccessMode(app));

        // Ei koskaan stores NEVER and opts the Engine out of location.
        findText(root, "Ei koskaan").performClick();
        assertEquals(LocationAccessMode.NEVER, PrivacyPreferenceUtil.getPreviouslySetLocationAccessMode(app));
        assertEquals(false, Engine.getInstance().isOptedInLocation());
    }

    @Test
    public void targetingSwitchIsStoredAndPassedToEngine() throws Exception {
        Activity screen = open("Kohdennettu mainonta", TargetingSettingsScreen.class);
        SwitchCompat targeting = (SwitchCompat) screen.findViewById(R.id.targeting_switch);
        // The expected state is the opposite of the current one, so the test works whatever the
        // switch started as. The getBoolean default is also the opposite, so a missing key fails
        // the check.
        boolean on = !targeting.isChecked();
        targeting.performClick();
        assertEquals(on, app.getSharedPreferences("SKit_Privacy_Preferences", 0).getBoolean("SKit_Preference_Targeting", !on));
        assertEquals(on, Engine.getInstance().isOptedInDeviceId());
        // The shown label must be the string resource for the new state.
        assertNotNull(findText(screen.getWindow().getDecorView(), app.getString(
                on ? fi.fenravo.huutonet.R.string.privacy_targeting_on : fi.fenravo.huutonet.R.string.privacy_targeting_off)));
    }

    @Test
    public void termsPageButtonOpensAddressInWebView() throws Exception {
        Activity screen = open("Käyttöehdot", AboutScreen.class);
        View root = screen.getWindow().getDecorView();
        // The body text appears after setup, so the test waits for it before checking the heading
        // and tapping the button.
        waitForText(root, "Käyttöehdot kertovat");
        assertNotNull(findText(root, "Palvelun käyttöehdot"));
        findText(root, "Lue käyttöehdot").performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(InternalWebView.class.getName(), web.getComponent().getClassName());

        InternalWebView page = Robolectric.buildActivity(InternalWebView.class, web).setup().get();
        // The web view's last loaded URL must be exactly the terms address from the app's string
        // resources.
        assertEquals(app.getString(fi.fenravo.huutonet.R.string.privacy_terms_url),
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /**
     * Opens the app's settings list and taps the row with the title; returns the started screen.
     */
    private Activity open(String row, Class<? extends Activity> screenClass) throws Exception {
        // A bare Activity is enough as host for start. The settings list that start records is
        // then built from the intent.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        HuutoNetApplication.getPrivacyControlCenter().start(host);
        View list = Robolectric.buildActivity(PrivacySettingScreen.class, shadowOf(app).getNextStartedActivity())
                .setup().get().findViewById(R.id.list);
        // Waits for the row's text, then clicks the text view's parent, the row itself, rather
        // than the text view.
        waitForText(list, row);
        ((View) findText(list, row).getParent()).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        // Fails here if the row started a different screen than the caller asked for.
        assertEquals(screenClass.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screenClass, started).setup().get();
    }
}
