/*
 * Backs a list of checkboxes, one per payment method, built from a fixed list of two key/label
 * pairs whose keys are fixed codes and whose labels are localized strings; positions serve as item
 * ids.
 */
package fi.fenravo.huutonet.publish;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import fi.fenravo.huutonet.R;

import java.util.ArrayList;
import java.util.List;

public class PaymentMethodListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<KeyValuePair> methods;

    public PaymentMethodListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;

        methods = new ArrayList<KeyValuePair>();
        methods.add(new KeyValuePair("wire-transfer", context.getResources().getString(R.string.keyword_credit_transfer)));
        methods.add(new KeyValuePair("cash", context.getResources().getString(R.string.keyword_cash)));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused directly, so the inflated layout's root must be a CheckBox.
        CheckBox checkBox = (CheckBox) convertView;
        if (checkBox == null) {
            checkBox = (CheckBox) inflater.inflate(R.layout.component_publish_item_checkbox, parent, false);
        }
        KeyValuePair method = getItem(position);
        // The id is this adapter's hashCode plus the position, so the two rows get different,
        // adjacent ids.
        checkBox.setId(hashCode()+position);
        checkBox.setText(method.value);

        return checkBox;
    }

    @Override
    public KeyValuePair getItem(int i) {
        // Positions outside 0..size-1 return null instead of throwing.
        if(i > -1 && i < methods.size()){
            return methods.get(i);
        }
        return null;
    }

    @Override
    public int getCount() {
        return methods.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
