/*
 * Form label that shows a text from XML and can switch into an error look, with a hidden icon
 * shown and an error colour applied. setError switches between the two looks.
 * requestRectangleOnScreen asks the enclosing views to bring the label's text into view, for
 * example to show a field that failed to validate.
 */
package fi.fenravo.huutonet.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.fenravo.huutonet.R;

/**
 * Dynaaminen label-näkymä, joka muuttuu, jos validointi feilaa
 * tämän labelin kohdalla
 */
public class DynamicFormLabel extends LinearLayout {

    /**
     * Starts empty and is replaced by the XML attribute when one is supplied.
     */
    private String text = "";

    private TextView textView;
    private FontIcon icon;

    public DynamicFormLabel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    public DynamicFormLabel(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context, attributeSet);
    }

    public void init(Context context, AttributeSet attributeSet) {
        LayoutInflater.from(context).inflate(R.layout.component_dynamic_form_label, this);

        // Attributes must be read before the text view's text is set below.
        readAttributes(attributeSet);

        textView = (TextView) findViewById(R.id.text);
        icon = (FontIcon) findViewById(R.id.error_icon);

        textView.setText(text);

        // INVISIBLE rather than GONE keeps the icon's space, so the text does not move when an
        // error is shown.
        icon.setVisibility(INVISIBLE);
    }

    /**
     * Read custom XML attributes to the fields
     */
    private void readAttributes(AttributeSet attrs) {
        if (attrs == null) return;

        TypedArray a = null;
        try {
            int[] finalAttrs = R.styleable.DynamicFormLabel;

            a = getContext().obtainStyledAttributes(attrs, finalAttrs);

            this.text = a.getString(0);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    public void setError(boolean error) {
        icon.setVisibility(error ? VISIBLE : INVISIBLE);

        if (error)
            textView.setTextColor(getResources().getColor(R.color.dynamic_form_label_error));
        else
            textView.setTextColor(getResources().getColor(R.color.dynamic_form_label));
    }

    public boolean requestRectangleOnScreen() {
        // The rectangle is built from the text view's left, top, right and bottom edges, so the
        // request covers the text view's area.
        return requestRectangleOnScreen(new Rect(textView.getLeft(), textView.getTop(), textView.getRight(), textView.getBottom()));
    }
}
