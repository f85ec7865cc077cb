package fi.fenravo.huutonet;

/**
 * A screen that is itself the target of one of the shared action bar items (search, publish,
 * profile). The base activities disable that item while the screen is shown.
 */
public interface ActionBarActivity {

    /**
     * @return the menu item id of this screen's own action bar item, e.g.
     *         R.id.menu_action_search
     */
    int getActivityActionBarMenuItemId();
}
