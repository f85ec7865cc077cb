/*
 * A layout component that shows one picture picked for upload and lets the user remove or rotate
 * it. setImageUri decodes a scaled bitmap off the UI thread, then fills the main view, a blurred
 * copy and a grayscale copy, and reveals the edit container. Callers toggle the uploading and
 * error overlays. Tapping the picture opens a dialog whose choices are sent to the remove and
 * rotate listeners. Rotating writes a temporary file and swaps imageUri to it. recycle and
 * cleanListener drop the bitmap and every listener so the view no longer calls back.
 */
package fi.fenravo.huutonet.publish;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.ui.annotations.UsedByLayouts;
import fi.fenravo.huutonet.utils.BitmapUtils;
import fi.fenravo.huutonet.utils.FileUtils;
import fi.fenravo.huutonet.utils.ImageUtils;

import java.io.FileNotFoundException;

public class UploadedImage extends RelativeLayout {
    /**
     * Passed to fastblur for the blurred copy; the factor below goes to convertToGrayScale for the
     * grayscale copy.
     */
    private static final int BLUR_RADIUS = 40;
    private static final float ERROR_LIGHTEN_FACTOR = 1.2F;

    private ImageView imageView;
    private View uploadingState;
    private View errorState;
    private View editContainer;
    /**
     * Saved once at init so that setErrorState(false) can put back the original background after
     * the red one.
     */
    private Drawable editContainerBackground;
    private ImageView blurView;
    private ImageView blackAndWhiteImage;
    /**
     * Starts as the uri given to setImageUri and is replaced by the temp file after each
     * successful rotation.
     */
    private Uri imageUri;

    /**
     * Kept in this field only: the overridden setId below never calls super, so the View's own id
     * is not changed by it.
     */
    private int id;
    private OnImageRemoveListener removeListener;
    private OnImageRotateListener rotateListener;
    private OnImageLoadedListener loadedListener;
    private boolean hasError;

    public UploadedImage(Context context) {
        super(context);
        init(context);
    }

    @UsedByLayouts
    public UploadedImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @UsedByLayouts
    public UploadedImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Every constructor calls this. It inflates into this layout, so the findViewById calls below
     * search the inflated children. The edit container stays hidden until a non-null bitmap
     * arrives.
     */
    public void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.component_uploaded_image, this);

        imageView = (ImageView) findViewById(R.id.image_view);
        blurView = (ImageView) findViewById(R.id.blur_view);
        editContainer = findViewById(R.id.edit_container);
        editContainerBackground = editContainer.getBackground();
        uploadingState = findViewById(R.id.uploading_state);
        errorState = findViewById(R.id.error_state);
        blackAndWhiteImage = (ImageView) findViewById(R.id.black_and_white_image);
        editContainer.setVisibility(INVISIBLE);
    }

    public void setImageUri(final Uri uri) {
        this.imageUri = uri;
        if (imageUri == null) {
            // Only the main image is cleared here; the blurred and grayscale copies, the edit
            // container and the click listener keep their earlier state.
            setImageBitmap(null);
        } else {
            // Decoding runs off the UI thread, and the result is applied in onPostExecute. Tasks
            // are never cancelled, so if two calls overlap, a result is applied only while its
            // uri is still the current one.
            new AsyncTask<Uri, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Uri... params) {
                    // A missing file gives a null bitmap, which onPostExecute passes on like any
                    // other result. Other exceptions are not caught here.
                    try {
                        return ImageUtils.getScaledBitmap(getContext().getContentResolver(), params[0]);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    if (uri == imageUri) setImageBitmap(bitmap);
                    // The loaded listener fires for every finished task, including a null bitmap
                    // or a result skipped because the uri changed.
                    if (loadedListener != null) {
                        loadedListener.onLoaded();
                    }
                }
            }.execute(uri);
        }
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void showUploadingState() {
        uploadingState.setVisibility(VISIBLE);
    }

    public void hideUploadState() {
        uploadingState.setVisibility(INVISIBLE);
    }

    public void setErrorState(boolean hasError) {
        this.hasError = hasError;
        errorState.setVisibility(this.hasError ? VISIBLE : INVISIBLE);
        // An error swaps in a solid red background, and clearing the error restores the drawable
        // saved in init.
        if (this.hasError) editContainer.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.huutonet_red)));
        else editContainer.setBackgroundDrawable(editContainerBackground);
    }

    public boolean hasError() {
        return hasError;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return this.id;
    }

    public void setOnImageRemovedListener(OnImageRemoveListener listener) {
        this.removeListener = listener;
    }

    public void setOnImageRotateListener(OnImageRotateListener listener) {
        this.rotateListener = listener;
    }

    public void setOnImageLoadedListener(OnImageLoadedListener listener) {
        this.loadedListener = listener;
    }

    /**
     * If blurring or grayscale conversion throws, that view shows the unmodified bitmap instead.
     * The click listener is only installed for a non-null bitmap, and each call replaces it.
     */
    private void setImageBitmap(Bitmap imageBitmap) {
        imageView.setImageBitmap(imageBitmap);
        if (imageBitmap != null) {
            try {
                blurView.setImageBitmap(BitmapUtils.fastblur(imageBitmap, BLUR_RADIUS));
            } catch (Exception e) {
                blurView.setImageBitmap(imageBitmap);
            }
            try {
                blackAndWhiteImage.setImageBitmap(BitmapUtils.convertToGrayScale(imageBitmap, ERROR_LIGHTEN_FACTOR));
            } catch (Exception e) {
                blackAndWhiteImage.setImageBitmap(imageBitmap);
            }
            editContainer.setVisibility(VISIBLE);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    createEditOptionsDialog().show();
                }
            });
        }
    }

    private AlertDialog.Builder createEditOptionsDialog() {
        // The order of these items sets the indexes SelectEditOptionAction checks: 0 removes and 1
        // rotates.
        String[] editOptions = {getContext().getString(R.string.remove_image), getContext().getString(R.string.rotate_image)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.picture));
        builder.setItems(editOptions, new SelectEditOptionAction());
        builder.setCancelable(true);

        builder.setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        return builder;
    }

    /**
     * Clears only the main image view; the blurred and grayscale copies keep their bitmaps.
     */
    public void recycle() {
        imageView.setImageBitmap(null);
        cleanListener();
    }

    public void cleanListener() {
        removeListener = null;
        rotateListener = null;
        loadedListener = null;
        imageView.setOnClickListener(null);
    }

    private class SelectEditOptionAction implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Removal is only reported. Taking this view out of its parent is left to the
            // listener.
            if (which == 0) {
                if (removeListener != null) {
                    removeListener.onRemove(UploadedImage.this);
                }
            }

            if (which == 1) {
                Bitmap bitmap = rotateBitmap(imageView);
                // The uri now points to a temp file holding the rotated copy, so getImageUri
                // returns that file. A copy that could not be written marks the image failed.
                Uri rotatedUri = storeImage(imageView, bitmap);
                if (rotatedUri == null) {
                    setErrorState(true);
                    return;
                }
                imageUri = rotatedUri;
                if (rotateListener != null) {
                    rotateListener.onRotate(UploadedImage.this, bitmap);
                }
            }
        }

        /**
         * The cast holds because setImageBitmap stores a BitmapDrawable. Each call turns the
         * picture another 90 degrees, so four rotations return it to its starting orientation.
         */
        private Bitmap rotateBitmap(ImageView imageView) {
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            return BitmapUtils.rotate(drawable.getBitmap(), 90);
        }

        private Uri storeImage(ImageView imageView, Bitmap rotatedBitmap) {
            // The view shows the rotated bitmap before the file is written, so if writing fails
            // the picture appears rotated while imageUri still points to the previous file.
            imageView.setImageBitmap(rotatedBitmap);
            return FileUtils.createTempPictureFile(getContext(), rotatedBitmap);
        }
    }

    public interface OnImageRemoveListener {
        void onRemove(UploadedImage image);
    }

    public interface OnImageRotateListener {
        void onRotate(UploadedImage image, Bitmap rotation);
    }

    public interface OnImageLoadedListener {
        void onLoaded();
    }
}
