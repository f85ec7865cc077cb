package fi.fenravo.huutonet.ui.component;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.Adapter;
import android.widget.RadioGroup;

/**
 * Radio group whose buttons come from an adapter, one per adapter item. The adapter gives each
 * button its id. The selected adapter item is read with getSelectedItem.
 */
public class DynamicRadioGroup extends RadioGroup {

    private Adapter adapter;

    public DynamicRadioGroup(Context context) {
        super(context);
    }

    public DynamicRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        addChildren();
    }

    private void addChildren() {
        if (adapter == null) return;

        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter create a fresh button for each position.
            addView(adapter.getView(i, null, this));
        }
    }

    /**
     * @return the adapter item of the checked button, or null when nothing is checked
     */
    public Object getSelectedItem() {
        int position = getSelectedPosition();
        if (adapter == null || position < 0) {
            return null;
        }
        return adapter.getItem(position);
    }

    private int getSelectedPosition() {
        int checkedId = getCheckedRadioButtonId();
        if (checkedId == View.NO_ID) {
            return -1;
        }
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getId() == checkedId) {
                return i;
            }
        }
        return -1;
    }

    //region States
    // The button ids come from the adapter instance (its hashCode), so they differ after a
    // recreation: the checked button is saved by position instead.
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putInt("state", getSelectedPosition());
        return bundle;
    }

    /**
     * The adapter has to be set before state is restored, so that the buttons exist.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            View child = getChildAt(bundle.getInt("state", -1));
            if (child != null) {
                check(child.getId());
            }
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        super.dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchThawSelfOnly(container);
    }
    //endregion
}
