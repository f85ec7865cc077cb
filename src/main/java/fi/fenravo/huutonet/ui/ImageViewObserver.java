/*
 * Sets each bitmap emitted by an observable on the given ImageView and makes it visible. On error
 * it shows a "picture not available" layout instead. That layout is drawn into a bitmap of the
 * view's current size and cached in BitmapCache under a key built from width and height, so every
 * view of one size shares one error bitmap.
 */
package fi.fenravo.huutonet.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.utils.BitmapCache;

import rx.Observer;

public class ImageViewObserver implements Observer<Bitmap> {
    private static final String ERROR_IMG__NAME_FORMAT = "N/A_%d_%d";

    private String LOG_TAG = ImageViewObserver.class.getSimpleName();
    private ImageView view;
    private Context context;

    public ImageViewObserver(Context context, ImageView imageView) {
        view = imageView;
        this.context = context;
    }

    private Bitmap getErrorBitmap() {
        int width = view.getWidth();
        int height = view.getHeight();
        // For a 200 by 150 view the key is built from 200 and 150; a cache hit skips inflating and
        // drawing.
        Bitmap b = BitmapCache.get(String.format(ERROR_IMG__NAME_FORMAT, width, height));
        if (b != null) {
            return b;
        }

        View errorView = LayoutInflater.from(context).inflate(
                R.layout.picture_not_available, null);
        // Exact measure specs force the layout to the view's size, and layout must follow measure
        // before draw can place the children.
        errorView.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        Bitmap bitmap = Bitmap.createBitmap(errorView.getMeasuredWidth(),
                errorView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        errorView.layout(0, 0, errorView.getMeasuredWidth(), errorView.getMeasuredHeight());
        errorView.draw(canvas);
        BitmapCache.put(String.format(ERROR_IMG__NAME_FORMAT, width, height), bitmap);
        return bitmap;

    }

    /**
     * Nothing to do on completion; the last bitmap stays shown.
     */
    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {
        // Any exception while building the error bitmap is caught and logged, leaving the view's
        // previous content. The original error is logged in every case.
        try {
            // Show the "picture not available" image instead
            // Check for height because the view may not be rendered yet
            if (view.getHeight() > 0 && view.getWidth() > 0) {
                view.setImageDrawable(new BitmapDrawable(context.getResources(), getErrorBitmap()));
                view.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Could not get error bitmap: ", ex);
        }
        Log.d(LOG_TAG, "Could not load image: " + e.getMessage());
    }

    @Override
    public void onNext(Bitmap bitmap) {
        view.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
        view.setVisibility(View.VISIBLE);
    }
}
