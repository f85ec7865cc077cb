/*
 * Shows the two delivery methods, shipment and pickup, as checkbox rows, each built from a key and
 * label pair held in this adapter; the list is fixed when the adapter is constructed.
 */
package fi.fenravo.huutonet.publish;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.ui.component.BetterCheckBox;

import java.util.ArrayList;
import java.util.List;

public class DeliveryMethodListAdapter extends BaseAdapter {

	private LayoutInflater	inflater;
	private Context			context;

	private List<KeyValuePair> methods;

	public DeliveryMethodListAdapter(Context context) {

		this.inflater = LayoutInflater.from(context);
		this.context = context;

		methods = new ArrayList<KeyValuePair>();
		methods.add(new KeyValuePair("shipment", context.getResources().getString(R.string.keyword_delivery)));
		methods.add(new KeyValuePair("pickup", context.getResources().getString(R.string.keyword_fetch)));

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Reuses a recycled row when the list hands one back, otherwise inflates a new checkbox
		// without attaching it to parent.
		BetterCheckBox cb = (BetterCheckBox) convertView;

		if (cb == null) {
			cb = (BetterCheckBox) inflater.inflate(R.layout.component_publish_item_checkbox, parent, false);
		}

		KeyValuePair p = getItem(position);

		// Each row's id is this adapter's hash code plus its position, e.g. 1000 and 1001 for rows
		// 0 and 1 when hashCode() is 1000, so the two checkboxes get different ids.
		cb.setId(hashCode() + position);
		cb.setText(p.value);

		return cb;

	}

	@Override
	public KeyValuePair getItem(int position) {
		// Out-of-range positions, negatives included, return null instead of throwing.
		if (position > -1 && position < methods.size()) {
			return methods.get(position);
		} else {
			return null;
		}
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
