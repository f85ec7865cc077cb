/*
 * An AppCompatButton styled at runtime from FUE models: each setter stores its model and applies
 * it at once, so a later call to the same setter replaces the earlier look. Button style picks or
 * tints the background, border style adds a stroke and corners to a GradientDrawable background,
 * font style sets text properties, and padding and margin come in dp. Button and border style both
 * set the corner radius on the same drawable, so whichever runs last decides it, and a background
 * asset applied after a border replaces the bordered drawable.
 */
package fi.fenravo.kit.sanomakit_fue_v2.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.appcompat.R;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import fi.fenravo.kit.sanomakit_base.util.ViewUtils;
import fi.fenravo.kit.sanomakit_fue_v2.FUE;
import fi.fenravo.kit.sanomakit_fue_v2.model.BorderStyle;
import fi.fenravo.kit.sanomakit_fue_v2.model.ButtonStyle;
import fi.fenravo.kit.sanomakit_fue_v2.model.ColorCode;
import fi.fenravo.kit.sanomakit_fue_v2.model.FontStyle;
import fi.fenravo.kit.sanomakit_fue_v2.model.Padding;
import fi.fenravo.kit.sanomakit_fue_v2.utils.FileUtils;

public class FueButton extends AppCompatButton {

    private FontStyle fontStyle;
    private BorderStyle borderStyle;
    private ButtonStyle buttonStyle;
    private Padding padding;
    private Padding margin;

    public FueButton(Context context) {
        this(context, null);
    }

    public FueButton(Context context, AttributeSet attrs) {
        // Passes AppCompat's buttonStyle theme attribute so the button starts with the theme's
        // default button background before any FUE style is applied.
        this(context, attrs, android.support.v7.appcompat.R.attr.buttonStyle);
    }

    public FueButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initStyle();
    }

    /**
     * At construction every model field is still null, so each update returns at once; styling
     * happens through the setters.
     */
    private void initStyle() {
        updateButtonStyle();
        updateBorderStyle();
        updateFontStyle();
        updatePadding();
    }

    public void setButtonStyle(ButtonStyle buttonStyle) {
        this.buttonStyle = buttonStyle;
        updateButtonStyle();
    }

    public void setBorderStyle(BorderStyle borderStyle) {
        this.borderStyle = borderStyle;
        updateBorderStyle();
    }

    public void setFontStyle(FontStyle fontStyle) {
        this.fontStyle = fontStyle;
        updateFontStyle();
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
        updatePadding();
    }

    public void setMargin(Padding margin) {
        this.margin = margin;
        updateMargin();
    }

    private void updateButtonStyle() {
        if (buttonStyle == null) {
            return;
        }
        // An asset name wins over color tinting; otherwise the tint path depends on the current
        // background's drawable type, and other drawable types get only the elevation.
        if (!TextUtils.isEmpty(buttonStyle.getBackgroundAsset())) {
            setBackgroundFromStyle();
        } else if (getBackground() instanceof GradientDrawable) {
            setGradientBackground();
        } else if (getBackground() instanceof NinePatchDrawable) {
            setNinePatchBackground();
        }
        ViewCompat.setElevation(this, buttonStyle.getElevation());
    }

    private void setBackgroundFromStyle() {
        // FileUtils tries a drawable, then a color, of that name; an unknown name resolves to 0,
        // and resource 0 clears the background.
        setBackgroundResource(FileUtils.getResourceByName(getContext(), buttonStyle.getBackgroundAsset()));
    }

    private void setGradientBackground() {
        // mutate gives this view its own drawable state, so the color and corner changes do not
        // alter other views sharing the same drawable resource.
        GradientDrawable background = (GradientDrawable) getBackground().mutate();
        int color = Color.WHITE;
        if (buttonStyle.getBackgroundColors() != null && !buttonStyle.getBackgroundColors().isEmpty()) {
            // From Jelly Bean the whole color list goes to the base library's gradient helper;
            // earlier versions tint with the first color only, using white if that entry is null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ViewUtils.applyJBGradientBackground(background, buttonStyle.getBackgroundColorsArray());
            } else {
                ColorCode backgroundColor = buttonStyle.getBackgroundColors().get(0);
                if (backgroundColor != null) {
                    color = backgroundColor.toInt();
                }
                background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
        // Corners are applied even when no colors are given.
        applyCornerOnDrawable(background, buttonStyle.getCornerRadius());
    }

    private void setNinePatchBackground() {
        NinePatchDrawable background = (NinePatchDrawable) getBackground();
        int color = Color.WHITE;
        if (buttonStyle.getBackgroundColors() != null && !buttonStyle.getBackgroundColors().isEmpty()) {
            ColorCode backgroundColor = buttonStyle.getBackgroundColors().get(0);
            if (backgroundColor != null) {
                color = backgroundColor.toInt();
            }
            // SRC_ATOP keeps the nine-patch's alpha shape while replacing its colors with the
            // tint.
            background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void updateBorderStyle() {
        // A border needs a GradientDrawable to stroke; with any other background, such as a
        // nine-patch, the border style is stored but not drawn.
        if (borderStyle == null || !(getBackground() instanceof GradientDrawable)) {
            return;
        }
        int color = Color.WHITE;
        if (borderStyle.getColor() != null) {
            color = borderStyle.getColor().toInt();
        }

        GradientDrawable gradientDrawable = (GradientDrawable) getBackground().mutate();
        // Stroke width is passed as is, in pixels, while the corner radius is converted from dp.
        gradientDrawable.setStroke(borderStyle.getSize(), color);
        applyCornerOnDrawable(gradientDrawable, borderStyle.getCornerRadius());
    }

    private void applyCornerOnDrawable(GradientDrawable backgroundDrawable, int radius) {
        backgroundDrawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, getResources().getDisplayMetrics()));
    }

    private void updateFontStyle() {
        if (fontStyle == null) {
            return;
        }

        if (fontStyle.getColor() != null) {
            setTextColor(fontStyle.getColor().toInt());
        }
        if (fontStyle.getSize() != 0) {
            setTextSize(fontStyle.getSize());
        }
        if (!TextUtils.isEmpty(fontStyle.getName())) {
            Typeface typeface = FUE.getInstance(getContext()).getTypeface(fontStyle.getName());
            if (typeface == null) {
                // An unregistered font name falls back to the normal style here, whereas
                // ViewUtils.setFontStyle uses bold.
                setTypeface(Typeface.create(fontStyle.getName(), Typeface.NORMAL));
            } else {
                setTypeface(typeface);
            }
        }

        int gravity = getGravity();
        if (fontStyle.getAlignment() != null) {
            gravity = fontStyle.getAlignment().getGravity();
        }
        setGravity(gravity);
    }


    private void updatePadding() {
        if (padding == null) {
            return;
        }
        // Padding uses the plain dp value, without the margin modifier.
        setPadding(getRealPadding(padding.getLeft(), false), getRealPadding(padding.getTop(), false),
                getRealPadding(padding.getRight(), false), getRealPadding(padding.getBottom(), false));
    }

    /**
     * Margins apply only when the view already has layout params, from a parent that uses
     * MarginLayoutParams.
     */
    private void updateMargin() {
        if (margin == null) {
            return;
        }
        int left = getRealPadding(margin.getLeft(), true);
        int top = getRealPadding(margin.getTop(), true);
        int right = getRealPadding(margin.getRight(), true);
        int bottom = getRealPadding(margin.getBottom(), true);

        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            marginParams.setMargins(left, top, right, bottom);
            // Setting the edited params again makes the parent lay the button out with the new
            // margins.
            setLayoutParams(params);
        }
    }

    /**
     * Converts dp to pixels, adding the padding_modifier integer resource for margins only: a
     * margin of 8 with modifier m becomes 8 + m dp, times the density, truncated. With the
     * modifier, a zero margin still yields m dp.
     */
    private int getRealPadding(int padding, boolean addModifier) {
        int modifier = getResources().getInteger(fi.fenravo.kit.sanomakit_fue_v2.R.integer.padding_modifier);
        modifier = addModifier ? modifier : 0;
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding + modifier, getResources().getDisplayMetrics());
    }
}
