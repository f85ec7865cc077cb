package fi.fenravo.huutonet;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import fi.fenravo.huutonet.ui.actionbar.ActionItem;

/**
 * Base of the app's plain (framework) activities. It puts the shared action bar items (search,
 * publish, profile) on the framework action bar; the items are android.view.ActionProviders, so
 * the activity theme must have a framework action bar. A screen that implements ActionBarActivity
 * gets its own item disabled.
 */
public class BaseActivity extends Activity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs also for subclasses that inflate their own menu without calling super in
     * onCreateOptionsMenu, so the own item is disabled in their menus too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        disableOwnActionItem(this, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Disables the action item of the given screen if the screen is an ActionBarActivity and the
     * menu holds that item. The ActionItem keeps the state until its view is created.
     */
    static void disableOwnActionItem(Activity activity, Menu menu) {
        if (!(activity instanceof ActionBarActivity)) {
            return;
        }
        MenuItem ownItem = menu.findItem(((ActionBarActivity) activity).getActivityActionBarMenuItemId());
        if (ownItem != null && ownItem.getActionProvider() instanceof ActionItem) {
            ((ActionItem) ownItem.getActionProvider()).setEnabled(false);
        }
    }
}
