/*
 * Supplies two sale methods, buy-now and auction, to a list view as radio buttons. The constructor
 * fixes the entries as key/label pairs, taking the labels from string resources. getView shows
 * each label on a recycled or newly inflated button, and getItem and getItemId map positions back
 * to entries.
 */
package fi.fenravo.huutonet.publish;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.ui.component.BetterRadioButton;

import java.util.ArrayList;
import java.util.List;

public class SaleMethodListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;

    private List<KeyValuePair> methods;

    public SaleMethodListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        methods = new ArrayList<>();
        methods.add(new KeyValuePair("buy-now", context.getResources().getString(R.string.buy_now)));
        methods.add(new KeyValuePair("auction", context.getResources().getString(R.string.auction)));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused without re-inflating, so every view this adapter hands out has
        // to be a BetterRadioButton.
        BetterRadioButton radioButton = (BetterRadioButton) convertView;
        if (radioButton == null) {
            radioButton = (BetterRadioButton) inflater.inflate(R.layout.component_publish_item_radio_button, parent, false);
        }
        KeyValuePair sortBy = getItem(position);
        // Adding the position to this adapter's hash gives the two rows distinct ids, e.g. a hash
        // h yields h and h+1.
        radioButton.setId(hashCode() + position);
        radioButton.setText(sortBy.value);
        return radioButton;
    }

    @Override
    public KeyValuePair getItem(int id) {
        // Positions outside the list, such as -1 or 2, return null instead of throwing.
        if (id > -1 && id < methods.size()) {
            return methods.get(id);
        }
        return null;
    }

    @Override
    public int getCount() {
        return methods.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
