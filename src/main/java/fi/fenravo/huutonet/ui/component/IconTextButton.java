/*
 * Button-like layout showing a font icon and a text label, both taken from XML attributes. The
 * attributes are read before inflation because inflateLayout uses them to decide which child to
 * show. A missing or empty attribute hides its child, and setIcon or setText shows it again.
 */
package fi.fenravo.huutonet.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Strings;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.ui.annotations.UsedByLayouts;

public class IconTextButton extends RelativeLayout {

    private String textAttr;
    private String iconAttr;

    private FontIcon icon;
    private TextView text;

    @UsedByLayouts
    public IconTextButton(Context context) {
        super(context);
        // Without attributes, both the icon and the label start hidden until a setter is called.
        init(context, null);
    }

    @UsedByLayouts
    public IconTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @UsedByLayouts
    public IconTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        readAttributes(attrs);
        inflateLayout(context);
    }

    private void readAttributes(AttributeSet attrs) {
        // Null attributes come from the one-argument constructor; both fields then stay null.
        if (attrs == null) {
            return;
        }

        TypedArray a = null;
        try {
            a = getContext().obtainStyledAttributes(attrs, R.styleable.IconTextButton);
            // Index 0 is the text attribute and index 1 the icon attribute of the IconTextButton
            // styleable.
            textAttr = a.getString(0);
            iconAttr = a.getString(1);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    private void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.component_icon_text_button, this);
        icon = (FontIcon) findViewById(R.id.icon);
        text = (TextView) findViewById(R.id.text);

        // Strings.isNullOrEmpty treats null and "" alike, so an icon attribute set to an empty
        // string also hides the icon.
        if (!Strings.isNullOrEmpty(iconAttr)) {
            setIcon(iconAttr);
        } else {
            icon.setVisibility(GONE);
        }
        if (!Strings.isNullOrEmpty(textAttr)) {
            setText(textAttr);
        } else {
            text.setVisibility(GONE);
        }
    }

    public String getText() {
        // The label's text is returned even while the label is hidden.
        return text.getText().toString();
    }

    public void setText(CharSequence value) {
        text.setText(value);
        // The label becomes visible even when value is empty.
        text.setVisibility(VISIBLE);
    }

    public String getIcon() {
        // The icon's text is returned even while the icon is hidden.
        return icon.getText().toString();
    }

    public void setIcon(CharSequence value) {
        icon.setText(value);
        icon.setVisibility(VISIBLE);
    }

}
