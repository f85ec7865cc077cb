/*
 * A full-screen image view that loads a picture by URL and shows a progress bar until the image
 * arrives. loadImage passes the ImageView to an ImageViewObserver subclass, whose onNext then
 * attaches PhotoViewAttacher for zooming and tap handling and hides the progress bar. The tap
 * listener reaches the attacher only in onNext, so setOnTapListener has to be called before the
 * image arrives. On detach the drawable is recycled and the references to the image view, the
 * attacher and the listener are dropped, and onNext returns early if that has already happened.
 */
package fi.fenravo.huutonet.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.network.ImageLoader;
import fi.fenravo.huutonet.ui.ImageViewObserver;
import fi.fenravo.huutonet.utils.ImageUtils;

import uk.co.senab.photoview.PhotoViewAttacher;

public class FullscreenPicture extends FrameLayout {
    private ImageView imageView;
    private ProgressBar progressBar;
    /**
     * Held here because the attacher it is handed to exists only after the bitmap arrives.
     */
    private PhotoViewAttacher.OnViewTapListener tapListener;

    private PhotoViewAttacher photoViewAttacher;

    public FullscreenPicture(Context context) {
        super(context);
        init(context);
    }

    public FullscreenPicture(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FullscreenPicture(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.picture_fullscreen, this);
        imageView = (ImageView)findViewById(R.id.imageview);
        progressBar = (ProgressBar)findViewById(R.id.progressbar);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void setOnTapListener(PhotoViewAttacher.OnViewTapListener tapListener) {
        this.tapListener = tapListener;
    }

    public void loadImage(String url) {
        // Each call creates a new observer, and each bitmap it delivers builds a new attacher that
        // replaces the reference held in the field.
        ImageLoader.loadImage(getContext(), url, new PhotoViewObserver(getContext(), imageView));
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d("View", "onDetachedFromWindow ");
        if(imageView != null){
            ImageUtils.recycle(imageView.getDrawable());
            // Nulling this field is what PhotoViewObserver.onNext checks to tell that the view was
            // detached before the image came in.
            imageView = null;
        }

        if(photoViewAttacher != null){
            photoViewAttacher.cleanup();
            photoViewAttacher = null;
        }

        tapListener = null;

        super.onDetachedFromWindow();
    }

    private class PhotoViewObserver extends ImageViewObserver {

        public PhotoViewObserver(Context context, ImageView imageView) {
            super(context, imageView);
        }

        @Override
        public void onNext(Bitmap bitmap) {
            // The base observer handles the bitmap with the ImageView reference it received at
            // construction, and nulling the outer field does not clear that reference.
            super.onNext(bitmap);

            // The view was detached before the image arrived; there is nothing to attach to.
            if (imageView == null) {
                return;
            }

            photoViewAttacher = new PhotoViewAttacher(imageView);
            // This lets a parent view take over the drag once the zoomed image has been scrolled
            // to its edge.
            photoViewAttacher.setAllowParentInterceptOnEdge(true);
            if (tapListener != null) {
                photoViewAttacher.setOnViewTapListener(tapListener);
            }
            // INVISIBLE rather than GONE keeps the progress bar's space in the layout.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
