/*
 * Action bar item that opens the publishing flow: a tap on its inflated view launches it directly
 * for a logged-in user, or shows the login dialog first and launches after sign-in.
 */
package fi.fenravo.huutonet.ui.actionbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.publish.ItemPublisher;

public class PublishActionItem extends ActionItem {

    public PublishActionItem(Context context) {
        super(context);
    }

    @Override
    public View onCreateActionView() {
        itemView = LayoutInflater.from(context).inflate(R.layout.action_item_publish, null);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while disabled; the flag is read on each click, so setEnabled
                // calls after inflation take effect.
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
        // Applies a flag that was set before the view existed.
        itemView.setEnabled(enabled);
        return itemView;
    }

    @Override
    protected void doAction() {
        ItemPublisher.getInstance().launchActivity(context);
    }
}
