/*
 * Text box that rewrites its content as a euro amount after each edit and keeps the cursor at the
 * same distance from the end. Styling is read from XML attributes into fields, then applied to an
 * inner EditText that is inflated from a layout. Callers read the value as text or as a Double,
 * and the text is saved and restored with the instance state.
 */
package fi.fenravo.huutonet.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RelativeLayout;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.utils.CurrencyUtils;

/**
 * Automatause euroiks muotoitava decimaaliluku laatikko
 */
public class CurrencyField extends RelativeLayout {
    /**
     * Fallback in pixels for the text size attribute.
     */
    private static final int DEFAULT_TEXT_SIZE = 15;
    /**
     * Default for the length filter, used when the XML does not set a maximum length.
     */
    private static final int DEFAULT_MAX_NUM_DIGITS = 15;


    private EditText editText;
    private int maxLines;

    private int textColor;
    private int textColorHint;
    private float textSize;
    private Typeface textStyle;
    private boolean singleLine;
    private int textMaxLength;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;

    /**
     * readAttributes must run before init, because init copies the fields it fills into the
     * EditText.
     */
    public CurrencyField(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(attributeSet);
        init(context);
    }

    public CurrencyField(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        readAttributes(attributeSet);
        init(context);
    }

    public void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.component_currency_edittext, this);

        editText = (EditText) findViewById(R.id.edittext);

        // Setup edittext
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        editText.setTextColor(textColor);
        editText.setHintTextColor(textColorHint);

        editText.setTypeface(textStyle);

        editText.setSingleLine(singleLine);
        editText.setMaxLines(maxLines);

        editText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        // Set formatting & limits
        editText.addTextChangedListener(new CurrencyFormatEnforcer());

        // Padding is cleared on the container, so the padding attributes apply only to the inner
        // EditText.
        setPadding(0, 0, 0, 0);

        setMaxLength(textMaxLength);
    }

    /**
     * Read custom XML attributes to the fields
     */
    private void readAttributes(AttributeSet attrs) {
        if (attrs == null) return;

        TypedArray a = null;
        try {
            // The numbers passed to the getters below are indexes into this styleable array.
            int[] finalAttrs = R.styleable.CurrencyField;

            a = getContext().obtainStyledAttributes(attrs, finalAttrs);

            this.textColor = a.getColor(2, 0);
            this.textColorHint = a.getColor(3, 0);

            this.textSize = a.getDimensionPixelSize(0, DEFAULT_TEXT_SIZE);

            int textStyle = a.getInt(1, 0);
            this.textStyle = Typeface.defaultFromStyle(textStyle);

            this.singleLine = a.getBoolean(9, true);
            this.maxLines = a.getInteger(8, 1);

            this.paddingLeft = a.getDimensionPixelSize(4, 0);
            this.paddingRight = a.getDimensionPixelSize(6, 0);
            this.paddingTop = a.getDimensionPixelSize(5, 0);
            this.paddingBottom = a.getDimensionPixelSize(7, 0);

            this.textMaxLength = a.getInt(10, DEFAULT_MAX_NUM_DIGITS);

        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    public final void setText(CharSequence s) {
        editText.setText(s);
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setError(CharSequence error) {
        editText.setError(error);
    }

    public void setMaxLength(int maxLength)
    {
        // Replaces every filter on the EditText with this one length limit.
        editText.setFilters(new InputFilter[]{
            new InputFilter.LengthFilter(maxLength)
        });
    }

    private class CurrencyFormatEnforcer implements TextWatcher {
        /**
         * Set while the watcher writes the formatted text back, because that setText fires
         * afterTextChanged again and would otherwise recurse.
         */
        boolean isReplacing = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //Nothing to do
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //Nothing to do
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (isReplacing)
                return;

            if (s == null)
                return;

            isReplacing = true;

            // Distance from the cursor to the end of the text. For example, text of 4 characters
            // with the cursor at 2 gives 2.
            int cursorLocationFromLastChar = (s.toString().length() - editText.getSelectionStart());

            editText.setText(CurrencyUtils.formatAsEuropeanCurrency(s));

            // The cursor is placed the same distance from the new end, kept within 0 and the new
            // length. If the formatted text has 6 characters, the example above puts the cursor at
            // 4.
            editText.setSelection(Math.max(0, Math.min(editText.length(), editText.length() - cursorLocationFromLastChar)));

            isReplacing = false;
        }
    }

    @Nullable
    public Double getDouble() {
        // Returns null for an empty box; any other text is parsed back from euro format by
        // CurrencyUtils.
        return TextUtils.isEmpty(getText()) ? null : CurrencyUtils.SmartDecimalFormat.toDoubleFromEuro(getText().toString());
    }

    //<editor-fold desc="States">
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putString("state", getText().toString());

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // setText runs the formatting watcher again, so the restored text is reformatted.
            setText(bundle.getString("state"));
            state = bundle.getParcelable("instanceState");
        }

        super.onRestoreInstanceState(state);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray container) {
        // The inner EditText does not save its own state; the string stored under "state" covers
        // it.
        super.dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchThawSelfOnly(container);
    }

    //</editor-fold>
}
