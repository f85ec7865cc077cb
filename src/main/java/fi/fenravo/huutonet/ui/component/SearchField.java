/*
 * Wraps an inflated text field with a search icon and a clear button, and turns the keyboard's
 * search or done action into a callback. Only one action callback is held at a time: a text-based
 * OnActionListener or a plain click listener. Typing shows or hides the clear button, which
 * empties the text and then notifies the cleared listener. The layout must supply views with the
 * ids edittext, search_icon and clear, and its hint is kept so that setHint(null) can restore it.
 */
package fi.fenravo.huutonet.ui.component;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.fenravo.huutonet.R;

public class SearchField extends RelativeLayout {

    /**
     * Accepted by the editor listener along with the standard search, done and unspecified IME
     * actions.
     */
    private static final int CUSTOM_IME_CODE = 123;

    private EditText editText;
    private FontIcon searchIcon;
    private FontIcon clear;
    /**
     * Hint read from the inflated layout at construction; setHint(null) falls back to it.
     */
    private String hint;
    private OnActionListener actionListener;
    private OnClearedListener clearedListener;
    private OnClickListener clickListener;

    public interface OnClearedListener {

        public void onClear();
    }

    public interface OnActionListener {

        public void onAction(String text);
    }

    public SearchField(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.component_searchfield, this);

        editText = (EditText) findViewById(R.id.edittext);
        searchIcon = (FontIcon) findViewById(R.id.search_icon);
        clear = (FontIcon) findViewById(R.id.clear);

        hint = editText.getHint().toString();

        editText.setOnEditorActionListener(new EditTextActionListener());
        editText.addTextChangedListener(new TypingListener());

        // Starts hidden because the field starts empty; TypingListener shows it once any text is
        // present.
        clear.setVisibility(View.GONE);
        clear.setOnClickListener(new ClearAction());
    }

    /**
     * The two setters exclude each other: each clears the other callback, so doAction fires at
     * most one of them.
     */
    public void setOnActionListener(OnActionListener listener) {
        actionListener = listener;
        clickListener = null;
    }

    public void setOnActionListener(OnClickListener listener) {
        clickListener = listener;
        actionListener = null;
    }

    public void setOnClearedListener(OnClearedListener listener) {
        clearedListener = listener;
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public void setHint(CharSequence text) {
        if (text != null) {
            editText.setHint(text);
        } else {
            editText.setHint(hint);
        }
    }

    /**
     * Execute current search or do a click action
     * */
    private boolean doAction() {
        // The text listener is checked first, and the keyboard is hidden before either callback
        // runs. Returning false when neither is set leaves the editor action unconsumed.
        if (actionListener != null) {
            hideKeyboard();
            actionListener.onAction(getText());
            return true;
        } else if (clickListener != null) {
            hideKeyboard();
            clickListener.onClick(this);
            return true;
        }
        return false;
    }

    private class EditTextActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == CUSTOM_IME_CODE
                    || actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                // A hardware enter key delivers a down and an up event. Only the down runs the
                // action; the up is consumed without acting, so the search fires once per key
                // press.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                return doAction();
            }
            return false;
        }
    }

    private class TypingListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, including programmatic setText calls, so the button tracks
            // the text however it changes.
            clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private class ClearAction implements OnClickListener {

        @Override
        public void onClick(View view) {
            // Emptying the text triggers afterTextChanged, which hides this button before the
            // cleared listener is called.
            setText("");

            if (clearedListener != null) {
                clearedListener.onClear();
            }
        }
    }

    public void setSearchIconVisibility(int visibility) {
        if (searchIcon != null) {
            searchIcon.setVisibility(visibility);

            // Left padding grows from 20 to 40 dp when the icon is shown, and the right padding
            // stays 40 dp. The dp values are converted to pixels for the screen density; for
            // example, 40 dp at a density of 2 gives 80 px.
            float leftPadding = visibility == VISIBLE ? 40 : 20;
            int dpLeftPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, leftPadding, getResources().getDisplayMetrics());
            int dpRightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
            editText.setPadding(dpLeftPadding, 0, dpRightPadding, 0);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if ( clear != null ) {
            clear.setOnClickListener(new ClearAction());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // All callbacks are dropped on detach. The clear handler is restored on attach; the other
        // listeners must be set again after the view is reattached.
        if ( clear != null ) {
            clear.setOnClickListener(null);
        }
        clickListener = null;
        actionListener = null;
        setOnClearedListener(null);
        super.onDetachedFromWindow();
    }
}
