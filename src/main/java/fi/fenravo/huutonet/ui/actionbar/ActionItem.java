/*
 * Base for action bar items built on ActionProvider: each subclass supplies doAction, and this
 * class runs it on the default menu action or after the login dialog reports a sign-in. It holds
 * the context, an enabled flag and the subclass's inflated view, which setEnabled updates once it
 * exists.
 */
package fi.fenravo.huutonet.ui.actionbar;

import android.content.Context;
import android.view.ActionProvider;
import android.view.MenuItem;
import android.view.View;

import fi.fenravo.huutonet.login.LoginDialog;

public abstract class ActionItem extends ActionProvider {

    protected Context context;
    protected View itemView;
    protected boolean enabled;

    public ActionItem(Context context) {
        super(context);
        this.context = context;
        this.enabled = true;
    }

    @Override
    public View onCreateActionView(MenuItem forItem) {
        return super.onCreateActionView(forItem);
    }

    @Override
    public boolean onPerformDefaultAction() {
        doAction();
        return super.onPerformDefaultAction();
    }

    protected abstract void doAction();

    protected void loginAndDoAction() {
        LoginDialog dialog = new LoginDialog(context);
        dialog.setOnSignInListener(new LoginDialog.OnSignInListener() {
            @Override
            public void onSignIn(String userName, String password) {
                // The entered name and password go unused here; a sign-in only runs the subclass
                // action, and cancelling does nothing.
                doAction();
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
    }

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
        // Before a subclass inflates its view this only records the flag, which the subclass
        // applies on creation.
        if(itemView != null) {
            itemView.setEnabled(enabled);
        }
    }
}
