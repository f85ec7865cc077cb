/*
 * Checks FenravoKit's consent listener bookkeeping. A listener registers only once and is told of
 * one IAB consent flag change exactly once. After it unregisters, it hears nothing more.
 */
package fi.fenravo.kit.sanomakit_base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fi.fenravo.huutonet.AppTestBase;

/**
 * The kit's consent settings: stored, and told to the registered listeners once each.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest extends AppTestBase {

    @Test
    public void consentIsStoredAndToldToEachListenerOnce() throws Exception {
        FenravoKit kit = FenravoKit.getInstance();
        final List<Boolean> told = new ArrayList<Boolean>();
        OnConsentChangedListener listener = new OnConsentChangedListener() {
            @Override
            public void onConsentUseChanged(boolean isConsentUsed) {
                told.add(isConsentUsed);
            }

            @Override
            public void onConsentStringChanged(String consentString) {
            }
        };
        assertTrue(kit.registerConsentChangedListener(listener));
        // A second registration of the same listener returns false, so the listener is not told
        // twice.
        assertFalse(kit.registerConsentChangedListener(listener));

        // Flipping the current value works from either starting state. The following
        // setUserUnderConsent(false) must not add a second onConsentUseChanged call.
        kit.useIABConsent(!kit.isUseIABConsent());
        boolean used = kit.isUseIABConsent();
        kit.setUserUnderConsent(false);
        // Listeners are reached through the main looper, so it is idled before told is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, told.size());
        assertEquals(used, told.get(0));
        assertFalse(kit.isUserUnderConsent());

        assertTrue(kit.unregisterConsentChangedListener(listener));
        kit.useIABConsent(!used);
        shadowOf(Looper.getMainLooper()).idle();
        // Still one call, because the unregistered listener is not told of the second flip.
        assertEquals(1, told.size());
    }
}
