package fi.fenravo.huutonet.search;

import android.content.Context;
import android.widget.ArrayAdapter;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.model.Region;

import java.util.List;

public class RegionsListAdapter extends ArrayAdapter<Region> {

  public RegionsListAdapter(Context context, List<Region> items) {
    super(context, R.layout.component_formspinner_item);
    // The first entry stands for all regions: its empty value sends no region filter.
    Region all = new Region();
    all.name = context.getString(R.string.all);
    all.value = "";
    add(all);
    // A null list adds no regions.
    if (items != null) {
      addAll(items);
    }
  }

  /**
   * When no region matches, this returns 0, the same as a match at the first position.
   */
  public int getItemPosition(String value) {
    for (int i = 0; i < getCount(); i++) {
      Region item = getItem(i);
      if (item != null && item.value.equals(value)) {
        return i;
      }
    }
    return 0;
  }
}
