/*
 * Action bar item whose tap is handed to a listener supplied from outside through
 * setClickListener, with the inflated view passed as the clicked view.
 */
package fi.fenravo.huutonet.ui.actionbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import fi.fenravo.huutonet.R;

public class ShareActionItem extends ActionItem {

    private View.OnClickListener clickListener;

    public ShareActionItem(Context context) {
        super(context);
    }

    @Override
    public View onCreateActionView() {
        itemView = LayoutInflater.from(context).inflate(R.layout.action_item_share, null);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doAction();
            }
        });
        // The view starts enabled regardless of the flag; only a later setEnabled call changes it.
        itemView.setEnabled(true);
        return itemView;
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    protected void doAction() {
        // With no listener set, a tap does nothing.
        if(clickListener != null) {
            clickListener.onClick(itemView);
        }
    }
}
