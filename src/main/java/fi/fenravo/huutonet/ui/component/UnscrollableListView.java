/*
 * ListView that sets its own height to fit every adapter row, so it does not scroll inside a
 * scrolling parent. Only setting an adapter triggers the measurement, so later data changes need
 * setHeightBasedOnChildren called again.
 */
package fi.fenravo.huutonet.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class UnscrollableListView extends ListView {
    public UnscrollableListView(Context context) {
        super(context);
    }

    public UnscrollableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnscrollableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public void setAdapter(ListAdapter adapter) {
    	super.setAdapter(adapter);
    	setHeightBasedOnChildren();
    }    

    /**
     * Measures views and sets listview views height according measure to prevent scrolling inside this
     */
    public void setHeightBasedOnChildren() {
      ListAdapter listAdapter = getAdapter();
      if (listAdapter == null) {
          return; 
      }
      int totalHeight = 0;
      int nItemCount = listAdapter.getCount();
      for (int nItem = 0; nItem < nItemCount; nItem++) {
          // Builds each row without a recycled view and measures it unconstrained to get its
          // natural height.
          View listItem = listAdapter.getView(nItem, null, this);
          listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
          totalHeight += listItem.getMeasuredHeight(); 
      }
      ViewGroup.LayoutParams params = getLayoutParams();
      // Dividers are counted only between rows: three rows of 50 with divider 2 give 150 + 2 * 2 =
      // 154, and an empty list gives 0.
      params.height = totalHeight + getDividerHeight() * Math.max(0, listAdapter.getCount() - 1);
      setLayoutParams(params);
      requestLayout();
    }
    
    
}
