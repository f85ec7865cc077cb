/*
 * Shows an image-count badge for an item. After inflation the single-image icon, the
 * multiple-images icon and the count text are all hidden, and setItemData reveals one of the icons
 * plus the count.
 */
package fi.fenravo.huutonet.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.ui.annotations.UsedByLayouts;
import fi.fenravo.huutonet.ui.component.FontIcon;

public class ImageCountIndicator extends FrameLayout implements ItemDataObserver {

    private FontIcon multiImagesIcon;
    private FontIcon singleImageIcon;
    private TextView imageCount;

    @UsedByLayouts
    public ImageCountIndicator(Context context) {
        super(context);
        init(context);
    }

    @UsedByLayouts
    public ImageCountIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @UsedByLayouts
    public ImageCountIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.image_count_indicator, this);

        this.multiImagesIcon        = (FontIcon) findViewById(R.id.multiple_images);
        this.singleImageIcon        = (FontIcon) findViewById(R.id.single_image);
        this.imageCount             = (TextView) findViewById(R.id.image_count_text);

        // All three start hidden, so an item with no images shows an empty badge.
        multiImagesIcon.setVisibility(GONE);
        singleImageIcon.setVisibility(GONE);
        imageCount.setVisibility(GONE);

    }

    @Override
    public void setItemData(Item item) {
        // A null item, or one whose image list is null or empty, leaves the visibility from
        // earlier calls as it was.
        if(item == null) return;
        if(item.images != null && item.images.size() > 0) {

            // Exactly one image shows the single-image icon; for example, 3 images show the
            // multiple-images icon and the text "3".
            if(item.images.size() == 1) {
                multiImagesIcon.setVisibility(GONE);
                singleImageIcon.setVisibility(VISIBLE);
            } else if(item.images.size() > 1) {
                multiImagesIcon.setVisibility(VISIBLE);
                singleImageIcon.setVisibility(GONE);
            }

            // Concatenating with "" turns the int size into the text for the TextView.
            imageCount.setText("" + item.images.size());
            imageCount.setVisibility(VISIBLE);
        }
    }

}
