/*
 * Supplies the fixed list of item conditions for a form spinner, each pairing the key stored on an
 * item with its localized label, and maps a stored key back to its row.
 */
package fi.fenravo.huutonet.publish;

import android.content.Context;
import android.widget.ArrayAdapter;

import fi.fenravo.huutonet.R;

import java.util.ArrayList;
import java.util.List;

public class ConditionListAdapter extends ArrayAdapter<KeyValuePair> {

	public ConditionListAdapter(Context context) {

		super(context, R.layout.component_formspinner_item);

		List<KeyValuePair> conditions = new ArrayList<KeyValuePair>();
		// Row 0 is the "choose" placeholder, which FormValidator treats as no condition chosen.
		conditions.add(new KeyValuePair("choose", context.getResources().getString(R.string.choose)));
		conditions.add(new KeyValuePair("new", context.getResources().getString(R.string.keyword_new)));
		conditions.add(new KeyValuePair("like-new", context.getResources().getString(R.string.keyword_like_new)));
		conditions.add(new KeyValuePair("good", context.getResources().getString(R.string.keyword_good)));
		conditions.add(new KeyValuePair("acceptable", context.getResources().getString(R.string.keyword_acceptable)));
		conditions.add(new KeyValuePair("weak", context.getResources().getString(R.string.keyword_weak)));

		addAll(conditions);
	}

	public int getItemPosition(String condition) {

		for (int i = 0; i < getCount(); i++) {
			KeyValuePair kv = getItem(i);
			if (kv != null && kv.key.equals(condition)) {
				return i;
			}
		}

		// An unknown or null key matches no row and falls back to row 0, the placeholder.
		return 0;
	}

}
