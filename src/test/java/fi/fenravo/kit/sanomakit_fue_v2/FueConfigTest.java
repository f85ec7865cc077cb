/*
 * Feeds a fixed FUE JSON config into the kit's FUE object and checks both the parsed model and the
 * screen host it starts. Each test calls release before init on the new instance and uses the same
 * CONFIG. CONFIG's screens are expected in key order, welcome then consent. The second test builds
 * BasicFueScreen from the intent startFue records and clicks each action button. It expects the
 * host to move to the next screen and then finish.
 */
package fi.fenravo.kit.sanomakit_fue_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fi.fenravo.huutonet.AppTestBase;
import fi.fenravo.kit.sanomakit_fue_v2.model.BaseScreenData;
import fi.fenravo.kit.sanomakit_fue_v2.screen.BasicFueScreen;
import fi.fenravo.kit.sanomakit_fue_v2.view.FueTextView;

/**
 * A FUE config parsed into screens, and the kit's screen host walking through them.
 */
@RunWith(RobolectricTestRunner.class)
public class FueConfigTest extends AppTestBase {

    /**
     * The consent screen's backgroundColor is not a colour and is expected to parse as
     * transparent, while #FF0000 parses as red. Only welcome has a skip block.
     */
    private static final String CONFIG = "{"
            + "\"welcome\": {\"title\": {\"value\": \"Tervetuloa\"}, \"backgroundColor\": \"#FF0000\","
            + "  \"actionButton\": {\"title\": \"Jatka\"},"
            + "  \"skip\": {\"title\": {\"value\": \"Ohitettu\"}}},"
            + "\"consent\": {\"title\": {\"value\": \"Suostumus\"}, \"backgroundColor\": \"no colour\","
            + "  \"actionButton\": {\"title\": \"Hyväksy\"}}"
            + "}";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void configGivesScreensInOrderWithColoursAndSkipData() throws Exception {
        FUE fue = new FUE.Builder(app).build();
        fue.release();
        fue.init(CONFIG, null);
        assertEquals("welcome", fue.getFirstScreenType());
        assertEquals("consent", fue.getNextScreenType("welcome"));
        // The last screen has no next and the first has no previous, and both lookups give null.
        assertNull(fue.getNextScreenType("consent"));
        assertNull(fue.getPreviousScreenType("welcome"));
        BaseScreenData welcome = fue.getBaseScreenDataByScreenType("welcome", false);
        assertEquals(Color.RED, welcome.getBackgroundColor().toInt());
        assertEquals(Color.TRANSPARENT, fue.getBaseScreenDataByScreenType("consent", false).getBackgroundColor().toInt());
        // The true flag selects the skip data, so the title is the skip block's, not the screen's.
        assertEquals("Ohitettu", fue.getBaseScreenDataByScreenType("welcome", true).getTitle().getValue());
    }

    @Test
    public void hostShowsTitleAndActionButtonMovesOnUntilTheEnd() throws Exception {
        Activity starter = Robolectric.buildActivity(Activity.class).setup().get();
        FUE fue = new FUE.Builder(starter).build();
        fue.release();
        fue.init(CONFIG, null);
        fue.startFue();
        // startFue must launch BasicFueScreen, and its intent is taken from Robolectric's record
        // of started activities.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BasicFueScreen.class.getName(), started.getComponent().getClassName());

        BasicFueScreen host = Robolectric.buildActivity(BasicFueScreen.class, started).setup().get();
        // Idling the main looper lets posted work finish before the first title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tervetuloa", ((FueTextView) host.findViewById(R.id.title)).getText().toString());

        // The first screen's action button must move the host to consent, whose fragment is found
        // by its tag.
        host.findViewById(R.id.actionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("consent", host.getScreenType());
        assertEquals("Suostumus", ((FueTextView) host.getSupportFragmentManager().findFragmentByTag("consent")
                .getView().findViewById(R.id.title)).getText().toString());

        // The last screen's action button has no next screen, so the host is expected to finish.
        host.getSupportFragmentManager().findFragmentByTag("consent").getView().findViewById(R.id.actionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
    }
}
