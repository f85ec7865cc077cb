/*
 * Text field with a counter showing "length/limit", where the limit is enforced by a LengthFilter.
 * The limit is read from XML before inflation and then applied by init through setLimit. A
 * TextWatcher refreshes the counter after every edit. Tapping the counter focuses the field and
 * asks for the keyboard, and losing focus hides it. Saved state holds the text in this view's own
 * Bundle and skips the children.
 */
package fi.fenravo.huutonet.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.fenravo.huutonet.R;

/**
 * A view component for a text edit field which has text length limit.
 * If not specified otherwise, limit is 100.
 */
public class LimitedTextField extends RelativeLayout {

    /**
     * Used when the XML does not set the limit attribute.
     */
    public static final int DEFAULT_LIMIT = 100;
    private TextView counter;
    private EditText editText;

    private int limit;

    public LimitedTextField(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        init(context);
    }

    public LimitedTextField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
        init(context);
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        TypedArray a = null;
        try {
            a = getContext().obtainStyledAttributes(attrs, R.styleable.LimitedTextField);
            // Index 0 of the LimitedTextField styleable holds the limit; DEFAULT_LIMIT is used
            // when it is absent.
            limit = a.getInt(0, DEFAULT_LIMIT);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    public void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.component_limited_textfield, this);
        editText = (EditText) findViewById(R.id.edittext);
        counter = (TextView) findViewById(R.id.counter);

        // setLimit touches both editText and counter, so it must run after the lookups above.
        setLimit(limit);

        editText.addTextChangedListener(new TypingListener());
        // The counter acts as a tap target that moves focus to the field and asks for the soft
        // keyboard.
        counter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may
                // decline.
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The keyboard is hidden with the field's window token as soon as the field loses
                // focus.
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
    }

    public final void setText(CharSequence text) {
        // Null leaves the current text as it is; this also covers a restored Bundle that has no
        // "state" entry.
        if (text == null) {
            return;
        }
        editText.setText(text);
        updateCounter();
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setError(CharSequence error) {
        editText.setError(error);
    }

    public void setLimit(int limit) {
        this.limit = limit;
        // All earlier filters are replaced by one LengthFilter; for example, with limit 5 the
        // counter reads "0/5", and typing "abcdefg" keeps "abcde" and shows "5/5".
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        updateCounter();
    }

    /**
     * Hide keyboard from screen.
     *
     * @param v View which currently has focus
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Update textfield counter. Called when content or limit
     * of field is changed.
     */
    private void updateCounter() {
        // If the buffer can't be read, the length stays 0 and the counter still shows the limit.
        int length = 0;
        try {
            length = editText.getText().length();
        } catch (Exception e) {
            // Invalid/null buffer. Length will be 0.
        }
        // For example, 12 characters with the default limit gives "12/100".
        counter.setText(Integer.toString(length) + "/" + Integer.toString(limit));
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // begin boilerplate code that allows parent classes to save state
        Bundle bundle = new Bundle();
        // The superclass state is nested under "instanceState" so restore can unwrap it before it
        // calls super.
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        // end

        bundle.putString("state", getText().toString());

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) // implicit null check
        {
            Bundle bundle = (Bundle) state;
            // Restoring goes through setText, so the counter matches the restored text.
            setText(bundle.getString("state"));
            state = bundle.getParcelable("instanceState");
        }
        // begin boilerplate code so parent classes can restore state
        super.onRestoreInstanceState(state);
        // end
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Children are skipped, so the inner views of several LimitedTextFields, which share ids,
        // can't overwrite each other's state.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    /**
     * Text changed listener.
     * Updates character count text View under EditText.
     */
    private class TypingListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Do nothing
        }

        /**
         * Updates character count under editText.
         */
        @Override
        public void afterTextChanged(Editable s) {
            // afterTextChanged runs once the edit has been applied, so the counter reads the new
            // length.
            updateCounter();
        }
    }

}
