/*
 * A list row showing a title, an optional description and a switch for one option item, plus a
 * divider that can be hidden. init inflates the row and records the layout's own padding and
 * switch margin; every setOptionItem call restores those defaults before applying the item's dp
 * values, so a reused row does not keep a previous item's spacing. Tapping anywhere on the row
 * toggles the switch, so the listener given to setOnCheckedChangeListener hears both row taps and
 * direct switch taps.
 */
package fi.fenravo.kit.sanomakit_fue_v2.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import fi.fenravo.kit.sanomakit_fue_v2.R;
import fi.fenravo.kit.sanomakit_fue_v2.model.OptionItem;
import fi.fenravo.kit.sanomakit_fue_v2.model.Padding;
import fi.fenravo.kit.sanomakit_fue_v2.model.Text;

public class FueOptionItem extends FrameLayout {

    private FueTextView title;
    private FueTextView description;
    private SwitchCompat selection;
    private View divider;

    private OptionItem optionItem;
    private Rect defaultPadding;
    private Rect defaultSwitchMargin;

    public FueOptionItem(Context context) {
        this(context, null);
    }

    public FueOptionItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FueOptionItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        // Inflated with attachToRoot true, so the children belong to this FrameLayout and the
        // returned view is this same layout.
        View view = LayoutInflater.from(context).inflate(R.layout.view_fue_option_item, this, true);
        title = (FueTextView) view.findViewById(R.id.title);
        description = (FueTextView) view.findViewById(R.id.description);
        selection = (SwitchCompat) view.findViewById(R.id.selection);
        divider = view.findViewById(R.id.divider);
        defaultPadding = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        // The cast relies on the switch getting margin params from its parent in the inflated
        // layout.
        ViewGroup.MarginLayoutParams switchParams = (ViewGroup.MarginLayoutParams) selection.getLayoutParams();
        defaultSwitchMargin = new Rect(switchParams.leftMargin, switchParams.topMargin,
                switchParams.rightMargin, switchParams.bottomMargin);

        // optionItem is still null here, so this update returns at once.
        update();
    }

    public void setOptionItem(OptionItem optionItem) {
        this.optionItem = optionItem;

        update();
    }

    private void update() {
        if (optionItem == null) {
            return;
        }

        // A present title can still end up hidden: setText hides the view again when its value is
        // empty.
        boolean titleExist = optionItem.getTitle() != null;
        title.setVisibility(titleExist ? VISIBLE : GONE);
        if (titleExist) {
            updateTitle();
        }

        // With no description the view is hidden; a present one is set and shown.
        boolean descriptionExist = optionItem.getDescription() != null;
        description.setVisibility(descriptionExist ? VISIBLE : GONE);
        if (descriptionExist) {
            updateDescription();
        }

        // setChecked fires an already registered change listener when the state differs, so a
        // listener set before setOptionItem hears this initial value.
        selection.setChecked(optionItem.isSelected());
        // The switch margin goes on its layout params, and the item's own padding on this layout.
        // Both are in dp. An item without them gets the layout's own back.
        setPadding(defaultPadding.left, defaultPadding.top, defaultPadding.right, defaultPadding.bottom);
        ((ViewGroup.MarginLayoutParams) selection.getLayoutParams()).setMargins(defaultSwitchMargin.left,
                defaultSwitchMargin.top, defaultSwitchMargin.right, defaultSwitchMargin.bottom);
        applyMargin(selection, optionItem.getSwitchMargin());
        applyPadding(optionItem.getPadding());

        // Each update installs a fresh listener in place of the last; the toggle reaches the
        // switch's change listener rather than a separate row callback.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selection == null) {
                    return;
                }
                selection.setChecked(!selection.isChecked());
            }
        });
    }

    private void applyMargin(SwitchCompat view, Padding padding) {

        if (view == null || padding == null) {
            return;
        }

        // Pixel margins are written into the switch's existing params, and setLayoutParams
        // requests a new layout so they take effect.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            marginParams.setMargins(getPixelFromDPI(padding.getLeft()), getPixelFromDPI(padding.getTop()),
                    getPixelFromDPI(padding.getRight()), getPixelFromDPI(padding.getBottom()));
        }
        view.setLayoutParams(params);
    }

    private void applyPadding(Padding padding) {
        if (padding == null) {
            return;
        }
        setPadding(getPixelFromDPI(padding.getLeft()), getPixelFromDPI(padding.getTop()),
                getPixelFromDPI(padding.getRight()), getPixelFromDPI(padding.getBottom()));
    }

    /**
     * Zero short-circuits to 0; otherwise dp times density, truncated, so 12 dp at density 1.5
     * gives 18 px and 5 dp gives 7.
     */
    private int getPixelFromDPI(int dp) {
        return dp == 0 ? 0 : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }


    private void updateTitle() {
        setText(title, optionItem.getTitle());
    }

    private void updateDescription() {
        setText(description, optionItem.getDescription());
    }

    /**
     * Sets the switch's own listener, so it fires for row taps, for direct switch taps and for the
     * setChecked call in update.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        if(selection == null) {
            return;
        }
        selection.setOnCheckedChangeListener(listener);
    }

    private void setText(FueTextView view, Text text) {
        if (view == null) {
            return;
        }

        // A null Text or empty value hides the view and skips styling; otherwise the value is
        // parsed as HTML, so markup such as bold tags renders as styled text.
        boolean contentExist = text != null && !TextUtils.isEmpty(text.getValue());
        view.setVisibility(contentExist ? VISIBLE : GONE);
        if (!contentExist) {
            return;
        }
        Spanned spanned = Html.fromHtml(text.getValue());
        view.setText(spanned);
        view.setFontStyle(text.getFontStyle());
        view.setPadding(text.getPadding());
    }

    public void setDividerVisible(boolean value) {
        if(divider == null) {
            return;
        }
        divider.setVisibility(value ? VISIBLE : GONE);
    }
}
