/*
 * Compound view pairing an icon and a text label whose colors switch between an active and an
 * inactive value. Constructors read the XML attributes first and then inflate the layout, because
 * inflation uses those values to fill or hide the icon and text and then applies the active color.
 * setActive recolors both children together, and setText and setIcon show a child again even if
 * inflation hid it.
 */
package fi.fenravo.huutonet.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Strings;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.ui.annotations.UsedByLayouts;

public class ActiveIconTextLabel extends RelativeLayout {

    private FontIcon icon;
    private TextView text;

    private int activeColorAttr;
    private int inactiveColorAttr;
    private String textAttr;
    private String iconAttr;
    private boolean isActive = true;

    @UsedByLayouts
    public ActiveIconTextLabel(Context context) {
        super(context);
        init(context, null);
    }

    @UsedByLayouts
    public ActiveIconTextLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @UsedByLayouts
    public ActiveIconTextLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Order matters: inflateLayout reads the fields this fills in.
        readAttributes(attrs);
        inflateLayout(context);
    }

    private void readAttributes(AttributeSet attrs) {
        // Without XML attributes the text and icon stay null, so both children get hidden, and
        // both colors stay 0.
        if (attrs == null) {
            return;
        }
        TypedArray attributes = null;
        // The finally block recycles the TypedArray even if a lookup throws.
        try {
            attributes = getContext().obtainStyledAttributes(attrs, R.styleable.ActiveIconTextLabel);
            activeColorAttr = attributes.getInt(1, 0);
            inactiveColorAttr = attributes.getInt(3, 1);
            textAttr = attributes.getString(0);
            iconAttr = attributes.getString(2);
        } finally {
            if (attributes != null) {
                attributes.recycle();
            }
        }
    }

    private void inflateLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.component_active_icon_text_label, this);

        icon = (FontIcon) findViewById(R.id.icon);
        text = (TextView) findViewById(R.id.text);

        if (!Strings.isNullOrEmpty(iconAttr)) {
            setIcon(iconAttr);
        } else {
            icon.setVisibility(View.GONE);
        }

        if (!Strings.isNullOrEmpty(textAttr)) {
            setText(textAttr);
        } else {
            text.setVisibility(View.GONE);
        }

        // Every label starts active, using the active color read above.
        setActive(true);
    }

    public boolean isActive() {
        return this.isActive;
    }

    public void setActive(boolean active) {
        this.isActive = active;
        // The same color goes to both children, so icon and text match.
        if (active) {
            icon.setTextColor(activeColorAttr);
            text.setTextColor(activeColorAttr);
        } else {
            icon.setTextColor(inactiveColorAttr);
            text.setTextColor(inactiveColorAttr);
        }
    }

    public String getText() {
        return text.getText().toString();
    }

    public void setText(CharSequence text) {
        this.text.setText(text);
        // Makes the text visible again if inflation hid it for a missing attribute.
        this.text.setVisibility(View.VISIBLE);
    }

    public String getIcon() {
        return icon.getText().toString();
    }

    public void setIcon(CharSequence text) {
        this.icon.setText(text);
        this.icon.setVisibility(View.VISIBLE);
    }
}
