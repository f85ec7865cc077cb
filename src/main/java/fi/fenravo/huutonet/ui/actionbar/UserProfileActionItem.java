/*
 * Action bar item that opens the user profile screen: a tap launches it directly for a logged-in
 * user, or shows the login dialog first and launches after sign-in.
 */
package fi.fenravo.huutonet.ui.actionbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.profile.UserProfileActivity;

public class UserProfileActionItem extends ActionItem {


    public UserProfileActionItem(Context context) {
        super(context);
    }

    @Override
    public View onCreateActionView() {
        itemView = LayoutInflater.from(context).inflate(R.layout.action_item_user_profile, null);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled items swallow taps; the flag is read at click time, so setEnabled works
                // after inflation.
                if(!enabled) {
                    return;
                }
                if(UserManager.getInstance().isUserLoggedIn()) {
                    doAction();
                } else {
                    loginAndDoAction();
                }
            }
        });
        // Carries over a flag set before the view was created.
        itemView.setEnabled(enabled);
        return itemView;
    }

    @Override
    protected void doAction() {
        UserProfileActivity.launch(context);
    }
}
