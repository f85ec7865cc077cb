package fi.fenravo.huutonet;

import android.support.v4.app.FragmentActivity;
import android.view.Menu;

/**
 * Base of the app's activities that host support fragments. Like BaseActivity, it puts the shared
 * action bar items (search, publish, profile) on the framework action bar and disables the own
 * item of a screen that implements ActionBarActivity.
 */
public class BaseFragmentActivity extends FragmentActivity {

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
        BaseActivity.disableOwnActionItem(this, menu);
        return super.onPrepareOptionsMenu(menu);
    }
}
