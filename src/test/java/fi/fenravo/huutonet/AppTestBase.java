package fi.fenravo.huutonet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import fi.fenravo.huutonet.item.ItemFragmentActivity;
import fi.fenravo.huutonet.search.SearchActivity;

import stubserver.MarketplaceServer;

/**
 * Base of the tests that run the app against the replacement server: starts it once per run, and
 * waits on the main looper for what the app does in the background. Every Robolectric test extends
 * it, as the Application's start reads the server settings (sac.url once per run).
 */
public abstract class AppTestBase {

    private static final long WAIT_MILLIS = 30000;

    @BeforeClass
    public static void startServer() {
        MarketplaceServer.startOnceForJvm();
    }

    /**
     * The session store is static and outlives a test's Application: log out so that the next
     * test starts logged out. Answers still on their way belong to this test, so the main looper
     * runs until it has stayed idle a while.
     */
    @After
    public void logOut() throws Exception {
        if (UserManager.getInstance() != null) {
            UserManager.getInstance().doLogout();
        }
        int quiet = 0;
        for (int i = 0; i < 100 && quiet < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }

    /**
     * Runs the main looper until the condition holds; fails after thirty seconds.
     */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits until a shown view under the root holds the text.
     */
    protected static void waitForText(final View root, final String text) throws Exception {
        waitUntil("text \"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(root, text) != null;
            }
        });
    }

    /**
     * Scrolls the root's result list a row at a time until a shown row holds the text (rows exist
     * only where they show), and returns that row. The list is looked up each time, since the
     * results replace it when they arrive.
     */
    protected static View scrollToRow(final View root, final String text) throws Exception {
        final ListView[] list = new ListView[1];
        waitUntil("row \"" + text + "\"", new Callable<Boolean>() {
            private int position;

            @Override
            public Boolean call() {
                list[0] = (ListView) root.findViewById(android.R.id.list);
                if (list[0] == null || !list[0].isShown()) {
                    return false;
                }
                if (findText(list[0], text) != null) {
                    return true;
                }
                if (list[0].getCount() > 0) {
                    list[0].setSelection(position++ % list[0].getCount());
                }
                return false;
            }
        });
        View row = findText(list[0], text);
        while (row.getParent() != list[0]) {
            row = (View) row.getParent();
        }
        return row;
    }

    /**
     * Starts the search hub, clicks the result row with the title and starts the item screen the
     * row asks for.
     */
    protected static ActivityController<ItemFragmentActivity> openItemFromResults(String title) throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        final View row = scrollToRow(search.getWindow().getDecorView(), title);
        waitUntil("row click", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row.hasOnClickListeners();
            }
        });
        row.performClick();
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (started != null && !started.getComponent().getClassName().equals(ItemFragmentActivity.class.getName()));
        assertNotNull("item screen started", started);
        return Robolectric.buildActivity(ItemFragmentActivity.class, started).setup();
    }

    /**
     * The first shown TextView under the root whose text contains the given text, or null.
     */
    protected static TextView findText(View view, String text) {
        if (view == null || !view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Logs in through UserManager as the app's login dialog does, and waits for the user data.
     */
    protected static void logIn(String username, String password) throws Exception {
        UserManager.getInstance().doLogin(username, password);
        waitUntil("login of " + username, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UserManager.getInstance().isUserLoggedIn()
                        && UserManager.getInstance().getCurrentUser().username != null;
            }
        });
    }
}
