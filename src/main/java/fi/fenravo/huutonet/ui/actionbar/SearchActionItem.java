/*
 * Action bar item that opens the search screen on every tap of its inflated view.
 */
package fi.fenravo.huutonet.ui.actionbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.search.SearchActivity;

public class SearchActionItem extends ActionItem {


    public SearchActionItem(Context context) {
        super(context);
    }

    @Override
    public View onCreateActionView() {
        itemView = LayoutInflater.from(context).inflate(R.layout.action_item_search, null);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No enabled check: this item reacts to every tap.
                doAction();
            }
        });
        return itemView;
    }

    @Override
    protected void doAction() {
        SearchActivity.launch(context);
    }

    /**
     * The empty body keeps the enabled field true and never touches the view, so setEnabled calls
     * have no effect on this item.
     */
    @Override
    public void setEnabled(boolean isEnabled) {
        // Always enabled.
    }
}
