/*
 * Styles a TextView from a button model. applyStyle copies the font, button, border, padding and
 * margin models into fields, and initStyle pushes each one to the view through its own update
 * method. Each public setter replaces one field and reapplies only that part. The border and
 * gradient steps act only when the current background is a GradientDrawable, and they mutate it
 * first so other users of the same drawable are not changed. Margins take effect only once the
 * view has MarginLayoutParams, which normally means it has been added to a parent.
 */
package fi.fenravo.kit.sanomakit_fue_v2.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.fenravo.kit.sanomakit_base.util.ViewUtils;
import fi.fenravo.kit.sanomakit_fue_v2.FUE;
import fi.fenravo.kit.sanomakit_fue_v2.R;
import fi.fenravo.kit.sanomakit_fue_v2.model.BorderStyle;
import fi.fenravo.kit.sanomakit_fue_v2.model.Button;
import fi.fenravo.kit.sanomakit_fue_v2.model.ButtonStyle;
import fi.fenravo.kit.sanomakit_fue_v2.model.ColorCode;
import fi.fenravo.kit.sanomakit_fue_v2.model.FontStyle;
import fi.fenravo.kit.sanomakit_fue_v2.model.Padding;
import fi.fenravo.kit.sanomakit_fue_v2.utils.FileUtils;

/**
 * This view is TextView representation of button model.
 */
public class FueTextView extends TextView {

    private FontStyle fontStyle;
    private ButtonStyle buttonStyle;
    private BorderStyle borderStyle;
    private Padding padding;
    private Padding margin;

    public FueTextView(Context context) {
        this(context, null);
    }

    public FueTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FueTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // All style fields are still null here, so every update method returns early; real styling
        // starts only when applyStyle or a setter supplies a model.
        initStyle();
    }

    private void initStyle() {
        // Order matters: the button step may replace the background with an asset, and that
        // decides whether the border step finds a GradientDrawable. The border's corner radius is
        // applied after the button's, so it wins.
        updateButtonStyle();
        updateBorderStyle();
        updateFontStyle();
        updatePadding();
        updateMargin();
    }

    /**
     * Method does not affect on Button object passed in, the view takes only
     * required atributes for view purposes.
     *
     * @param button the button model from FUE
     */
    public void applyStyle(Button button) {
        // A null button leaves the current fields and styling untouched.
        if (button == null) return;
        fontStyle = button.getFontStyle();
        buttonStyle = button.getButtonStyle();
        borderStyle = button.getBorderStyle();
        padding = button.getPadding();
        margin = button.getMargin();
        initStyle();
    }

    /**
     * Background, elevation
     */
    public void setButtonStyle(ButtonStyle buttonStyle) {
        this.buttonStyle = buttonStyle;
        updateButtonStyle();
    }

    /**
     * only border size (int), color & radius
     */
    public void setBorderStyle(BorderStyle borderStyle) {
        this.borderStyle = borderStyle;
        updateBorderStyle();
    }

    /**
     * Setup the TextView with given font style.
     *
     * @param fontStyle the font style to apply
     */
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
        if (buttonStyle == null) return;
        // An asset name replaces the background outright. Without one, only an existing
        // GradientDrawable is recolored, and any other background is kept as is. Elevation is
        // applied in both cases.
        if (!TextUtils.isEmpty(buttonStyle.getBackgroundAsset())) {
            setBackgroundFromStyle();
        } else if (getBackground() instanceof GradientDrawable) {
            setGradientBackground();
        }
        ViewCompat.setElevation(this, buttonStyle.getElevation());
    }

    private void setBackgroundFromStyle() {
        int id = FileUtils.getResourceByName(getContext(), buttonStyle.getBackgroundAsset());
        setBackgroundResource(id);
    }

    private void setGradientBackground() {
        // mutate() gives this view its own drawable state, so recoloring does not leak into other
        // views that share the same background resource.
        GradientDrawable gradientDrawable = (GradientDrawable) getBackground().mutate();
        if (buttonStyle.getBackgroundColors() == null || buttonStyle.getBackgroundColors()
                .isEmpty()) {
            // With no colors listed, the fill is cleared to fully transparent while the shape and
            // corners are kept.
            gradientDrawable.setColor(0x00000000);
        } else if (Build.VERSION.SDK_INT >= 16) {
            ViewUtils.applyJBGradientBackground(gradientDrawable,
                                                buttonStyle.getBackgroundColorsArray());
        } else {
            ColorCode colorCode = buttonStyle.getBackgroundColors().get(0);
            int color = colorCode != null ? colorCode.toInt() : 0xFFFFFFFF;
            gradientDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        applyCornerOnDrawable(gradientDrawable, buttonStyle.getCornerRadius());
    }

    private void updateBorderStyle() {
        if (borderStyle == null || !(getBackground() instanceof GradientDrawable)) return;
        // Opaque white is the stroke color when the border has no color set.
        int color = 0xFFFFFFFF;
        if (borderStyle.getColor() != null) {
            color = borderStyle.getColor().toInt();
        }
        GradientDrawable gradientDrawable = (GradientDrawable) getBackground().mutate();
        gradientDrawable.setStroke(borderStyle.getSize(), color);
        applyCornerOnDrawable(gradientDrawable, borderStyle.getCornerRadius());
    }

    private void applyCornerOnDrawable(GradientDrawable drawable, int value) {
        // The model value is in dp and is converted with the screen density. For example, a radius
        // of 8 at density 2.0 becomes 16 px.
        float pxValue = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                                getResources().getDisplayMetrics());
        drawable.setCornerRadius(pxValue);
    }

    private void updateFontStyle() {
        if (fontStyle == null) return;
        if (fontStyle.getColor() != null) setTextColor(fontStyle.getColor().toInt());
        if (fontStyle.getLinkColor() != null)
            setLinkTextColor(fontStyle.getLinkColor().toInt());
        // A size of 0 means the size is unset. A nonzero value goes to setTextSize(float), which
        // reads it as sp.
        if (fontStyle.getSize() != 0) setTextSize(fontStyle.getSize());
        if (!TextUtils.isEmpty(fontStyle.getName())) {
            Typeface typeface = FUE.getInstance(getContext()).getTypeface(fontStyle.getName());
            // If FUE holds no typeface under this name, a system family with that name is created
            // in bold.
            if (typeface == null) typeface = Typeface.create(fontStyle.getName(), Typeface.BOLD);
            setTypeface(typeface);
        }
        // When no alignment is given, the current gravity is set back unchanged.
        int gravity = getGravity();
        if (fontStyle.getAlignment() != null) gravity = fontStyle.getAlignment().getGravity();
        setGravity(gravity);
    }

    private void updatePadding() {
        if (padding == null) return;
        setPadding(getRealPadding(padding.getLeft(), false), getRealPadding(padding.getTop(), false),
                   getRealPadding(padding.getRight(), false),
                   getRealPadding(padding.getBottom(), false));
    }

    private void updateMargin() {
        if (margin == null) return;
        int left = getRealPadding(margin.getLeft(), true);
        int top = getRealPadding(margin.getTop(), true);
        int right = getRealPadding(margin.getRight(), true);
        int bottom = getRealPadding(margin.getBottom(), true);
        ViewGroup.LayoutParams lp = getLayoutParams();
        // With any other kind of layout params, or none yet, the margins are silently skipped.
        // Setting the params again makes the parent lay the view out anew.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) lp;
            marginLayoutParams.setMargins(left, top, right, bottom);
            setLayoutParams(lp);
        }
    }

    /**
     * Converts a dp value to pixels; margins get the padding modifier added.
     */
    private int getRealPadding(int value, boolean isMargin) {
        // Only margins get the padding_modifier resource added, before converting to pixels. For
        // example, with a modifier of 4, a margin of 8 dp at density 2.0 gives (8+4)×2 = 24 px.
        // Padding 8 gives 16 px. The int cast drops any fraction.
        int buttonPadding = getResources().getInteger(R.integer.padding_modifier);
        int pxValue = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, value + (isMargin ? buttonPadding : 0),
                                getResources().getDisplayMetrics());
        return pxValue;
    }
}
