/*
 * Combines a Spinner and an error indicator, both inflated from a layout, into one form field.
 * init sets the prompt from XML, makes the spinner open when it gains focus, hides the error and
 * installs a wrapping selection listener. That wrapper hides the error on every reported selection
 * before it calls the caller's listener, so setError(true) lasts only until the next selection.
 * For saved state, only this view's own state is frozen, and the selected position is stored next
 * to the superclass state in a Bundle.
 */
package fi.fenravo.huutonet.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import fi.fenravo.huutonet.R;

public class FormSpinner extends RelativeLayout {

    private Spinner spinner;
    private View errorIndicator;

    public FormSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FormSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        // Inflating with this as the root attaches the children to this layout, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.component_formspinner, this);
        spinner = (Spinner) findViewById(R.id.spinner);
        errorIndicator = findViewById(R.id.error);

        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, R.styleable.FormSpinner);
            // Index 0 is the first attribute of the FormSpinner styleable; getString gives null
            // when the attribute is not set.
            spinner.setPrompt(a.getString(0));
        } finally {
            // The TypedArray is recycled in finally even if setPrompt throws; the null check
            // covers a failure inside obtainStyledAttributes.
            if (a != null) {
                a.recycle();
            }
        }

        // Focusable in touch mode lets the spinner take focus while the user is touching the
        // screen, and gaining focus then performs a click, which opens the spinner.
        spinner.setFocusable(true);
        spinner.setFocusableInTouchMode(true);
        spinner.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.performClick();
                }
            }
        });

        errorIndicator.setVisibility(GONE);
        // A wrapper with no caller listener is installed at once, so selections clear the error
        // even if setOnItemSelectedListener is never called.
        setOnItemSelectedListener(null);
    }

    public void setAdapter(SpinnerAdapter adapter) {
        spinner.setAdapter(adapter);
    }

    public SpinnerAdapter getAdapter() {
        return spinner.getAdapter();
    }

    public void setSelection(int position) {
        spinner.setSelection(position);
    }

    /**
     * Each call replaces the previous listener, and the replacement still hides the error on
     * selection.
     */
    public void setOnItemSelectedListener(final AdapterView.OnItemSelectedListener listener) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (listener != null) {
                    listener.onNothingSelected(parent);
                }
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setError(false);
                if (listener != null) {
                    listener.onItemSelected(parent, view, position, id);
                }
            }
        });
    }

    public Object getSelectedItem() {
        // The spinner reports -1 when nothing is selected, for example with an empty adapter, and
        // then null is returned.
        if (spinner.getSelectedItemPosition() > -1) {
            return spinner.getAdapter().getItem(spinner.getSelectedItemPosition());
        }
        return null;
    }

    public void setError(boolean error) {
        errorIndicator.setVisibility(error ? VISIBLE : GONE);
    }

    public boolean requestRectangleOnScreen() {
        // The spinner's bounds are relative to this layout, so the rect is in this view's
        // coordinates when ancestors are asked to scroll it into view.
        return requestRectangleOnScreen(new Rect(spinner.getLeft(), spinner.getTop(), spinner.getRight(), spinner.getBottom()));
    }

    @Override
    public Parcelable onSaveInstanceState() {
        //begin boilerplate code that allows parent classes to save state
        Bundle bundle = new Bundle();
        // The superclass state is nested under "instanceState" so onRestoreInstanceState can
        // unwrap it before it calls super.
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        //end

        bundle.putInt("state", spinner.getSelectedItemPosition());

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) // implicit null check
        {
            Bundle bundle = (Bundle) state;
            // getInt gives 0 when the key is missing, so the first item is then selected.
            spinner.setSelection(bundle.getInt("state"));
            state = bundle.getParcelable("instanceState");
        }
        //begin boilerplate code so parent classes can restore state
        super.onRestoreInstanceState(state);
        //end
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Children are skipped, so the inner spinners of several FormSpinners, which share one id,
        // can't overwrite each other's state; the position travels in this view's Bundle instead.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

}
