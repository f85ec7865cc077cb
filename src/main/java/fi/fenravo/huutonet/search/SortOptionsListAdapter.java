/*
 * Fills a spinner adapter with seven sort options in a fixed order, each pairing a sort key with
 * its localized label; getItemPosition maps a key back to its row, for example "closing" to 2.
 */
package fi.fenravo.huutonet.search;

import android.content.Context;
import android.widget.ArrayAdapter;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.publish.KeyValuePair;

import java.util.ArrayList;
import java.util.List;

public class SortOptionsListAdapter extends ArrayAdapter<KeyValuePair> {

    public SortOptionsListAdapter(Context context) {
        super(context, R.layout.component_formspinner_item);

        List<KeyValuePair> sortOptions = new ArrayList<KeyValuePair>();
        sortOptions.add(new KeyValuePair("hits", context.getResources().getString(R.string.keyword_hits)));
        sortOptions.add(new KeyValuePair("newest", context.getResources().getString(R.string.keyword_newest)));
        sortOptions.add(new KeyValuePair("closing", context.getResources().getString(R.string.keyword_closing)));
        sortOptions.add(new KeyValuePair("lowprice", context.getResources().getString(R.string.keyword_lowprice)));
        sortOptions.add(new KeyValuePair("highprice", context.getResources().getString(R.string.keyword_highprice)));
        sortOptions.add(new KeyValuePair("bidders", context.getResources().getString(R.string.keyword_bidders)));
        sortOptions.add(new KeyValuePair("title", context.getResources().getString(R.string.keyword_title)));
        addAll(sortOptions);
    }

    /**
     * Linear scan over the rows; a key that matches none, including null since String.equals(null)
     * is false, falls back to position 0, the "hits" option.
     */
    public int getItemPosition(String key) {
        for (int position = 0; position < getCount(); position++) {
            KeyValuePair kv = getItem(position);
            if (kv != null && kv.key.equals(key)) {
                return position;
            }
        }

        return 0;
    }

}
