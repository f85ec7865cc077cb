/*
 * A compound view at the top of an item page: description, purchase section and remaining time. It
 * stays invisible until setItemData receives a non-null item. A background task turns the HTML
 * description into plain text. If that text is longer than the preview threshold, a truncated
 * preview with an expand icon is shown; tapping it reveals the full text, and a collapse icon
 * returns to the preview. Collapsing scrolls the parent ScrollView to the top when the
 * description's top had scrolled out of the window, so setParentScrollView must be called first.
 * Listener, interaction and animation calls are passed on to the purchase section.
 */
package fi.fenravo.huutonet.item;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.ui.Animated;
import fi.fenravo.huutonet.ui.annotations.IgnoreInspection;
import fi.fenravo.huutonet.ui.annotations.UsedByLayouts;
import fi.fenravo.huutonet.ui.component.FontIcon;
import fi.fenravo.huutonet.ui.component.HuutoWebView;

public class ItemHeaderSection extends LinearLayout implements ItemDataObserver, Animated, ScrollPermission {
    /**
     * The threshold is tested against plain text, but the preview is cut from the raw HTML.
     */
    private static final int DESCRIPTION_PREVIEW_LENGTH = 120;
    @IgnoreInspection
    private static final String LOG_TAG = "ItemHeaderSection";
    private RemainingTime remainingTime;
    private PurchaseSection purchaseSection;
    private HuutoWebView description;
    private FontIcon descriptionCollapse;
    private FontIcon descriptionExpand;
    private TextView descriptionPreviewText;
    private AdditionalDescriptionsContainer additionalDescriptions;
    private View noReservePrice;
    private View descriptionPreview;
    private ScrollView parentScrollView;

    @UsedByLayouts
    public ItemHeaderSection(Context context) {
        super(context);
        // Inflation errors are printed and swallowed, which can leave fields null. This is why the
        // forwarding methods check purchaseSection.
        try {
            init(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UsedByLayouts
    public ItemHeaderSection(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            init(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UsedByLayouts
    public ItemHeaderSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        try {
            init(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.section_item_header, this);
        descriptionPreview = findViewById(R.id.description_preview);
        descriptionPreviewText = findViewById(R.id.description_preview_text);
        descriptionExpand = findViewById(R.id.description_expand);
        descriptionCollapse = findViewById(R.id.description_collapse);
        description = findViewById(R.id.description);
        additionalDescriptions = findViewById(R.id.additional_descriptions);
        noReservePrice = findViewById(R.id.no_reserve_price);
        purchaseSection = findViewById(R.id.purchase_section);
        remainingTime = findViewById(R.id.remaining_time);
        // Every optional part starts hidden. The description task later decides which of them to
        // show.
        description.setVisibility(View.GONE);
        additionalDescriptions.setVisibility(View.GONE);
        descriptionCollapse.setVisibility(View.GONE);
        descriptionExpand.setVisibility(View.GONE);
        noReservePrice.setVisibility(View.GONE);

        setVisibility(View.INVISIBLE);   // Set invisible, show only when actual data has been entered
    }

    @Override
    public void setParentScrollView(ScrollView parentScrollView) {
        this.parentScrollView = parentScrollView;
    }

    @Override
    public void setItemData(Item item) {
        if (item == null)
            return;

        prepareAndSetDescription(item);
        purchaseSection.setItemData(item);
        remainingTime.setItemData(item);

        setVisibility(View.VISIBLE);   // Item data is set, display this
    }

    public void setOnItemUpdateListener(OnItemUpdateListener onItemUpdateListener) {
        if (purchaseSection != null)
            purchaseSection.setOnItemUpdateListener(onItemUpdateListener);
    }

    private void prepareAndSetDescription(final Item item) {
        // With no description, the description area keeps its hidden starting state. The purchase
        // and time sections are still filled.
        if (item.description == null)
            return;

        (new AsyncTask<Void, Void, String> () {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    if (descriptionTooLong(item.description, DESCRIPTION_PREVIEW_LENGTH)) {
                        int maxLength = !TextUtils.isEmpty(item.description) ? item.description.length() : 0;
                        int len = Math.max(maxLength, DESCRIPTION_PREVIEW_LENGTH);

                        if (len > 0) {
                            // Example: for a description whose plain text is 300 characters, the
                            // first 120 raw characters are converted from HTML, newlines are
                            // removed, the result is trimmed and "..." is added. Any markup inside
                            // those 120 characters shortens the visible preview.
                            return Html.fromHtml(item.description.substring(0, DESCRIPTION_PREVIEW_LENGTH))
                                    .toString()
                                    .replaceAll("\n", "")
                                    .trim() + "...";
                        } else {
                            return "";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(final String descriptionHead) {
                // Short text is shown in full. The collapse icon is made INVISIBLE rather than
                // GONE, so it keeps its space but cannot be used.
                if (descriptionHead == null) {
                    description.setText(item.description);
                    additionalDescriptions.setDescriptions(item.descriptions);
                    hidePreviewShowFull(false);
                } else {
                    descriptionPreviewText.setText(descriptionHead);
                    additionalDescriptions.setDescriptions(item.descriptions);
                    // Full text is set only on tap, so the long HTML is not rendered until it is
                    // needed.
                    descriptionPreview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            description.setText(item.description);
                            hidePreviewShowFull(true);
                        }
                    });
                    descriptionCollapse.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPreviewHideFull();
                        }
                    });
                    // Long descriptions start collapsed, with the expand icon shown.
                    showPreviewHideFull();
                    descriptionExpand.setVisibility(View.VISIBLE);
                }
            }
        }).execute();
    }

    /**
     * If HTML parsing fails, the text counts as too long, which sends it down the preview path.
     */
    private boolean descriptionTooLong(String text, int len) {
        String plaintext;
        try {
            plaintext = Html.fromHtml(text).toString();
        } catch (Exception e) {
            return true;
        }
        return plaintext.length() > len;
    }

    private void hidePreviewShowFull(boolean showCollapse) {
        descriptionPreview.setVisibility(View.GONE);
        description.setVisibility(View.VISIBLE);
        description.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        additionalDescriptions.setVisibility(View.VISIBLE);
        descriptionCollapse.setVisibility(showCollapse ? View.VISIBLE : View.INVISIBLE);
    }

    private void showPreviewHideFull() {
        // The position is read before hiding, so it reflects where the expanded text sat. A
        // negative y means its top had scrolled above the window.
        int[] location = new int[2];
        description.getLocationInWindow(location);
        description.setVisibility(View.INVISIBLE);
        // Zero height plus INVISIBLE removes the text's height from layout while keeping the view
        // for the next expand.
        description.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        additionalDescriptions.setVisibility(View.GONE);
        descriptionCollapse.setVisibility(View.GONE);
        descriptionPreview.setVisibility(View.VISIBLE);

        if (location[1] < 0) {
            // Post scroll-to-top
            post(new Runnable() {
                @Override
                public void run() {
                    // Posting delays the scroll until after the collapse has been laid out.
                    parentScrollView.scrollTo(0, 0);
                }
            });
        }
    }

    /**
     * The null check covers a failed init, where purchaseSection was never found.
     */
    public void setInteractionEnabled(boolean interactionEnabled) {
        if (purchaseSection != null)
            purchaseSection.setInteractionEnabled(interactionEnabled);
    }

    @Override
    public void resumeAnimations() {
        if (purchaseSection != null)
            purchaseSection.resumeAnimations();
    }

    @Override
    public void pauseAnimations() {
        if (purchaseSection != null)
            purchaseSection.pauseAnimations();
    }
}
