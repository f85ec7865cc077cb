/*
 * Groups checkboxes that an adapter supplies, one per adapter position, and tracks which of them
 * are checked. setAdapter rebuilds the children, and each box reports toggles to one shared
 * listener. getSelectedItems maps checked child indexes back to adapter items and returns their
 * keys. Saved state holds only the checked positions, not each box's own state.
 */
package fi.fenravo.huutonet.ui.component;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import fi.fenravo.huutonet.publish.KeyValuePair;

import java.util.ArrayList;

/**
 * Checkbox group with dynamic checkbox values
 */
public class CheckBoxGroup extends LinearLayout {

    public CheckBoxGroup(Context context) {
        super(context, null);
    }

    public CheckBoxGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Kept so getSelectedItems can look up the item behind each child index; null until setAdapter
     * is called.
     */
    private Adapter adapter;

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        // Old boxes are dropped first, so a second call replaces the group instead of appending to
        // it.
        removeAllViews();
        addChildren();
    }

    private void addChildren() {
        if (adapter == null) return;

        for (int i = 0; i < adapter.getCount(); i++) {
            try {
                // Passing null as the convertView makes the adapter build a new view each time. A
                // view that is not a CheckBox throws here, gets logged and is not added.
                final CheckBox view = (CheckBox) adapter.getView(i, null, this);
                addView(view);

                view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The listener field is read when the event fires, not when the box is
                        // built, so a listener set after setAdapter still gets the events.
                        if (listener != null) {
                            listener.onChecked((CheckBox) buttonView, isChecked);
                        }
                    }
                });
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    //region Events
    private OnCheckedListener listener;

    public void setOnCheckedListener(OnCheckedListener listener) {
        this.listener = listener;
    }

    /**
     * Event listener for OnChecked event
     */
    public interface OnCheckedListener {
        void onChecked(CheckBox checkboxView, boolean checked);
    }
    //endregion

    //region Retrieving values matching checked positions
    public ArrayList<String> getSelectedItems() {
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            // Child index i is used as the adapter position. Each item must be a KeyValuePair, and
            // its key goes into the list.
            if (((CheckBox) getChildAt(i)).isChecked())
                items.add(((KeyValuePair) adapter.getItem(i)).key);
        }

        return items;
    }
    //endregion

    //region States
    private ArrayList<Integer> getSelectedPositions() {
        ArrayList<Integer> positions = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            if (((CheckBox) getChildAt(i)).isChecked()) positions.add(i);
        }

        return positions;
    }

    private void setSelectedItems(ArrayList<Integer> positions) {
        if (positions != null) {
            for (Integer position : positions) {
                CheckBox child = (CheckBox) getChildAt(position);
                // getChildAt gives null for a position past the current children, so a saved
                // position with no matching box is skipped. Boxes are only checked here, never
                // cleared, and each change also reaches the listener.
                if (child != null) child.setChecked(true);
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        // The checked positions are stored next to the parent state, for example [0, 2] when the
        // first and third boxes are checked.
        bundle.putIntegerArrayList("state", getSelectedPositions());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The boxes must already exist, so the adapter has to be set before state is restored.
            setSelectedItems(bundle.getIntegerArrayList("state"));
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray container) {
        // The children do not freeze their own state; the group's position list replaces it.
        super.dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchThawSelfOnly(container);
    }
    //endregion
}
