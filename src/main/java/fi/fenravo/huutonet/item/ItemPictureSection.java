/*
 * A view showing an item's main picture, the buy-now and current prices, a heart button and an
 * image count. Tapping it opens a full-screen picture when the item has images. The image loads
 * asynchronously. Its observer grows the image view to match the picture's aspect ratio, capped so
 * the height is at most 1.1 times the width. On detach the view recycles the drawable, removes its
 * children and nulls its fields. On reattach an empty child list triggers a fresh inflate and
 * reapplies the stored item.
 */
package fi.fenravo.huutonet.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.network.ImageLoader;
import fi.fenravo.huutonet.ui.ImageViewObserver;
import fi.fenravo.huutonet.utils.CurrencyUtils;
import fi.fenravo.huutonet.utils.ImageUtils;

public class ItemPictureSection extends LinearLayout implements ItemDataObserver {
    /**
     * The cap on height divided by width that the image view may grow to.
     */
    private static final float IMAGE_MAX_HEIGHT_RATIO = 1.1f;
    private static final String LOG_TAG = "ItemPictureSection";
    private Item item;
    private ImageView   mainImage;
    private View gradient;
    private ViewGroup infoContainer;
    private TextView buyNowPrice;
    private TextView currentPrice;
    private HeartButton heart;
    private ImageCountIndicator imageCount;


    public ItemPictureSection(Context context) {
        super(context);
        init(context);
    }

    public ItemPictureSection(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ItemPictureSection(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        init(ctx);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.section_item_picture, this);
        mainImage = findViewById(R.id.main_image);
        gradient = findViewById(R.id.gradient);
        infoContainer = findViewById(R.id.info_container);
        buyNowPrice = findViewById(R.id.buy_now_price);
        currentPrice = findViewById(R.id.current_price);
        heart = findViewById(R.id.heart);
        imageCount = findViewById(R.id.image_count);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After a detach has removed every child, the count is 0, which signals that a rebuild is
        // needed.
        if (getChildCount() == 0) {
            init(getContext());
            setItemData(item);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The click listener is set again by setItemData, but only if the item has images.
        setOnClickListener(null);
        if (mainImage != null) {
            ImageUtils.recycle(mainImage.getDrawable());
            // The image observer checks this field for null, so a late image after detach is
            // ignored.
            mainImage = null;
        }
        if (infoContainer != null) {
            infoContainer.removeAllViews();
            infoContainer = null;
        }
        if (heart != null) {
            heart.removeAllViews();
            heart = null;
        }
        if (imageCount != null) {
            imageCount.removeAllViews();
            imageCount = null;
        }

        gradient = null;
        buyNowPrice = null;
        currentPrice = null;
        removeAllViews();
        super.onDetachedFromWindow();
    }

    @Override
    public void setItemData(Item item) {
        if (item == null)
            return;

        this.item = item;
        // The observer holds the ImageView found at this moment. Later calls check the mainImage
        // field instead.
        ImageLoader.loadImage(
            getContext(),
            item.getMainImageUrl(),
            new ItemImageViewObserver(getContext(), mainImage)
        );

        buyNowPrice.setText(getResources().getString(R.string.buy_now) + " " + CurrencyUtils.SmartDecimalFormat.getEuro(item.buyNowPrice));
        currentPrice.setText(getResources().getString(R.string.current_price) + " " + CurrencyUtils.SmartDecimalFormat.getEuro(item.currentPrice));
        // Each price is shown only if its purchase mode is allowed for the item.
        currentPrice.setVisibility(item.isAuctionAllowed() ? View.VISIBLE : View.GONE);
        buyNowPrice.setVisibility(item.isBuyNowAllowed() ? View.VISIBLE : View.GONE);

        heart.setItemData(item);
        imageCount.setItemData(item);

        // The listener is attached only when images exist. The click handler checks again at tap
        // time.
        if (this.item.hasImages()) {
            this.setOnClickListener(new ShowFullscreenPicture());
        }

    }

    public void setInteractionEnabled(boolean enabled) {
        heart.setInteractionEnabled(enabled);
    }

    private class ItemImageViewObserver extends ImageViewObserver {

        public ItemImageViewObserver(Context context, ImageView view) {
            super(context, view);
        }

        @Override
        public void onNext(Bitmap bitmap) {
            super.onNext(bitmap);

            // The section may have been detached before the image arrived
            if (mainImage == null)
                return;

            // Example: an 800×1200 bitmap gives 1.5, capped to 1.1. If the section is 1080×900,
            // its ratio is about 0.83, so the image view grows to 1.1 times its own width. A
            // 1200×600 bitmap gives 0.5, which is below 0.83, so the layout is left alone. The
            // height only ever grows here.
            float ratio = Math.min(
                IMAGE_MAX_HEIGHT_RATIO,
                ((float) bitmap.getHeight()) / bitmap.getWidth()
            );

            /* Adjust image view height to suit image */
            if (ratio > ((float) ItemPictureSection.this.getHeight() / ItemPictureSection.this.getWidth())) {
                mainImage.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    Math.round(mainImage.getWidth() * ratio)
                ));
                mainImage.requestLayout();
            }
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            // gradient may already be null if the section was detached before the error arrived.
            if (gradient != null)
                gradient.setVisibility(View.GONE);
        }
    }

    private class ShowFullscreenPicture implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the item stored by the latest setItemData call.
            if (item.hasImages())
                PictureActivity.launch(getContext(), item);
        }
    }
}
