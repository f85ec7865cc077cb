/*
 * Shows picked photos as equal square tiles in a grid, followed by an add-photo tile, and starts
 * each new photo's upload through the shared ItemPublisher. A tap on the add tile records the view
 * width and launches a photo picker with a freshly created file Uri. The hosting activity has to
 * pass the picker result back to onPhotoSelected, which adds the picked or captured image.
 * loadedImages holds the images in display order and feeds the child views, the saved state and
 * getImageUriList, while unsentImages marks images whose upload has not started yet. State is
 * saved as parallel arrays; restore adds each image again and then applies error flags and server
 * ids by index.
 */
package fi.fenravo.huutonet.publish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.ui.component.FlowLayout;
import fi.fenravo.huutonet.utils.FileUtils;
import fi.fenravo.huutonet.utils.IntentUtils;

import java.util.ArrayList;
import java.util.List;

public class ImagesUploader extends FlowLayout {

    /**
     * Request code used when launching the picker; a result carrying it belongs to
     * onPhotoSelected.
     */
    public static final int REQUEST_ADD_PHOTO = 100;
    private static final int DEFAULT_NUM_COLUMNS = 3;
    /**
     * Static, so every ImagesUploader shares the last width recorded by an add-tile click or by
     * restore, and tile sizes are computed from it.
     */
    private static int width;
    private int spacing;
    /**
     * Zero or below means no limit, and every limit check in this class treats it that way.
     */
    private int maximumAmount;
    /**
     * Read from the layout attributes, defaulting to 3, and divides the width in relayoutChildren.
     */
    private int numberColumns;
    private List<UploadedImage> loadedImages;
    /**
     * Images added with the upload flag whose load listener has not fired yet; saved as
     * pendingStates so that a restore starts their upload.
     */
    private List<UploadedImage> unsentImages = new ArrayList<UploadedImage>();
    private Activity containingActivity;
    private View addPhotoButton;
    /**
     * File Uri handed to the picker intent for a camera capture; it is saved across instance state
     * because the activity may be recreated while the picker is open.
     */
    private Uri currentImageUri;

    public ImagesUploader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * containingActivity is set only when the context is an Activity, and picker launches, uploads
     * and toasts all go through it.
     */
    private void init(Context context, AttributeSet attributeSet) {
        if (context instanceof Activity) {
            containingActivity = (Activity) context;
        }
        readAttributes(attributeSet);

        // The inflated layout must contain add_photo_button, which is later moved in and out of
        // the children by rearrangeChildren.
        LayoutInflater.from(context).inflate(R.layout.component_image_uploader, this);
        addPhotoButton = findViewById(R.id.add_photo_button);
        addPhotoButton.setOnClickListener(new SelectPhotoAction());

        loadedImages = new ArrayList<UploadedImage>();
    }

    private void readAttributes(AttributeSet attributeSet) {
        if (attributeSet == null) {
            return;
        }
        TypedArray array = null;
        try {
            array = getContext().obtainStyledAttributes(attributeSet, R.styleable.ImagesUploader);
            // index 1: item spacing, index 0: number of columns
            spacing = array.getDimensionPixelSize(1, 0);
            numberColumns = array.getInt(0, DEFAULT_NUM_COLUMNS);
        } finally {
            if (array != null) {
                // Recycled in finally so the TypedArray is returned even when reading an attribute
                // throws.
                array.recycle();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (addPhotoButton != null) {
            addPhotoButton.setOnClickListener(null);
        }
        for (UploadedImage image : loadedImages) {
            image.cleanListener();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Any non-OK result deletes the prepared file. A Uri in the result data means an existing
     * image was picked, so the prepared file is deleted and the picked Uri is added. Otherwise the
     * camera wrote into currentImageUri, which is added to the gallery and used. With neither,
     * nothing is added.
     */
    public void onPhotoSelected(Intent data, int resultCode) {
        if (resultCode != Activity.RESULT_OK) {
            FileUtils.deleteFile(currentImageUri);
            return;
        }
        if (data != null && data.getData() != null) {
            FileUtils.deleteFile(currentImageUri);
            addImage(data.getData(), true);
        } else if (currentImageUri != null) {
            IntentUtils.addImageToGallery(containingActivity, currentImageUri);
            addImage(currentImageUri, true);
        }
    }

    /**
     * Returns the string form of each image without an error flag, in display order, so failed
     * uploads are left out.
     */
    public List<String> getImageUriList() {
        List<String> imageUris = new ArrayList<String>();
        for (UploadedImage image : loadedImages) {
            if (!image.hasError()) {
                imageUris.add(image.getImageUri().toString());
            }
        }
        return imageUris;
    }

    public void setMaxAmount(int maxAmount) {
        this.maximumAmount = maxAmount;
    }

    /**
     * A new Uri is created on every launch and replaces the previous one, so only the latest
     * prepared file is tracked for deletion.
     */
    private void launchPhotoSelector() {
        currentImageUri = FileUtils.createPhotoUri();
        Intent galleryIntent = IntentUtils.getAddPhotoIntent(
                containingActivity.getPackageManager(),
                containingActivity.getText(R.string.images),
                currentImageUri);
        containingActivity.startActivityForResult(galleryIntent, REQUEST_ADD_PHOTO);
    }

    /**
     * The limit is checked again here because restored and returned photos do not pass the button
     * check. Upload is started only after the image has loaded and only when loadImageFromAlbums
     * is true. A restored image is sent again only if its upload had not started, as
     * onDetachedFromWindow drops its load listener; a started upload runs on in ItemPublisher.
     * Failures are only printed; the method never throws.
     */
    private void addImage(final Uri imageUri, boolean loadImageFromAlbums) {
        if (maximumAmount > 0 && loadedImages.size() >= maximumAmount) {
            return;
        }
        try {
            final UploadedImage image = new UploadedImage(containingActivity);
            image.setOnImageRemovedListener(new RemovePhotoAction());
            image.setOnImageRotateListener(new RotatePhotoAction());
            if (loadImageFromAlbums) {
                unsentImages.add(image);
                image.setOnImageLoadedListener(new UploadedImage.OnImageLoadedListener() {
                    @Override
                    public void onLoaded() {
                        unsentImages.remove(image);
                        image.showUploadingState();
                        ItemPublisher.getInstance().uploadImage(containingActivity, imageUri, new ImageUploadListener(image));
                    }
                });
            }
            loadedImages.add(image);
            updateUI();
            image.setImageUri(imageUri);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Children are rebuilt before they are sized, because relayoutChildren walks whatever children
     * currently exist.
     */
    private void updateUI() {
        rearrangeChildren();
        relayoutChildren();
    }

    /**
     * Re-adds every image in list order and then the add tile, but only while under the limit; for
     * example, with a limit of 3 and 3 images no add tile is shown.
     */
    private void rearrangeChildren() {
        removeAllViews();
        for (UploadedImage image : loadedImages) {
            addView(image);
        }
        if (maximumAmount <= 0 || loadedImages.size() < maximumAmount) {
            addView(addPhotoButton);
        }
    }

    private void relayoutChildren() {
        // Width left after the gaps between columns, for example 330 - (3 - 1) * 15 = 300 with 3
        // columns and 15 px spacing.
        int itemWidth = width - ((numberColumns - 1) * spacing);
        // Flooring keeps the row within the width: 300 / 3 gives 100 px tiles, and 301 / 3 =
        // 100.33 also gives 100.
        itemWidth = (int) Math.floor((float) itemWidth / numberColumns);
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child == null) {
                continue;
            }
            LayoutParams params = new LayoutParams(itemWidth, itemWidth);
            // Indices count the add tile too; with 3 columns, indices 2, 5, 8 end a row and get no
            // right margin, while every tile keeps a bottom margin of spacing.
            boolean lastInRow = ((index + 1) % numberColumns) == 0;
            params.setMargins(0, 0, lastInRow ? 0 : spacing, spacing);
            child.setLayoutParams(params);
        }
    }

    /**
     * Removes the tile locally first, then asks the publisher to delete the server copy, which it
     * does only when both the draft and the image have positive ids, then frees the bitmap and
     * rebuilds the grid.
     */
    private void removeImage(final UploadedImage image) {
        loadedImages.remove(image);
        ItemPublisher.getInstance().removeImage(image.getId());
        image.recycle();
        updateUI();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The parent's state is wrapped under "instanceState" so that onRestoreInstanceState can
        // unwrap it for super.
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        // Saved because the static width is otherwise set only by an add-tile click.
        bundle.putInt("width", width);
        if (currentImageUri != null) {
            bundle.putString("uri", currentImageUri.toString());
        }
        // "images", "errorStates", "ids" and "pendingStates" are written in the same order, so
        // restore can pair them by index.
        bundle.putStringArrayList("images", getLoadedImages());
        bundle.putBooleanArray("errorStates", getErrorStates());
        bundle.putIntArray("ids", getImageIds());
        bundle.putBooleanArray("pendingStates", getPendingStates());
        return bundle;
    }

    private int[] getImageIds() {
        int[] ids = new int[loadedImages.size()];
        for (int index = 0; index < loadedImages.size(); index++) {
            ids[index] = loadedImages.get(index).getId();
        }
        return ids;
    }

    /**
     * True for images whose upload has not begun, so restore passes true to addImage and their
     * upload starts once they load.
     */
    private boolean[] getPendingStates() {
        boolean[] pendingStates = new boolean[loadedImages.size()];
        for (int index = 0; index < loadedImages.size(); index++) {
            pendingStates[index] = unsentImages.contains(loadedImages.get(index));
        }
        return pendingStates;
    }

    private ArrayList<String> getLoadedImages() {
        ArrayList<String> images = new ArrayList<String>();
        for (UploadedImage image : loadedImages) {
            images.add(image.getImageUri().toString());
        }
        return images;
    }

    private boolean[] getErrorStates() {
        boolean[] errorStates = new boolean[loadedImages.size()];
        for (int index = 0; index < loadedImages.size(); index++) {
            errorStates[index] = loadedImages.get(index).hasError();
        }
        return errorStates;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Images are added again in saved order, so position i in loadedImages lines up with index
        // i of the error and id arrays applied afterwards.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            width = bundle.getInt("width");

            String uri = bundle.getString("uri");
            if (uri != null) {
                currentImageUri = Uri.parse(uri);
            }

            ArrayList<String> images = bundle.getStringArrayList("images");
            boolean[] pendingStates = bundle.getBooleanArray("pendingStates");
            if (images != null) {
                for (int index = 0; index < images.size(); index++) {
                    // Missing pendingStates counts as false for every image, so those images are
                    // shown without starting an upload.
                    addImage(Uri.parse(images.get(index)), pendingStates != null && pendingStates[index]);
                }
            }

            boolean[] errorStates = bundle.getBooleanArray("errorStates");
            if (errorStates != null) {
                for (int index = 0; index < errorStates.length; index++) {
                    loadedImages.get(index).setErrorState(errorStates[index]);
                }
            }

            int[] ids = bundle.getIntArray("ids");
            if (ids != null) {
                for (int index = 0; index < ids.length; index++) {
                    loadedImages.get(index).setId(ids[index]);
                }
            }

            // Hands the unwrapped parent state to super; a state that is not a Bundle goes to
            // super unchanged.
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

    private class SelectPhotoAction implements OnClickListener {
        @Override
        public void onClick(View view) {
            // The width is taken at click time, when the view has been measured, so tiles added
            // later are sized from it.
            width = getWidth();
            if (maximumAmount <= 0 || loadedImages.size() < maximumAmount) {
                launchPhotoSelector();
            }
        }
    }

    private class RemovePhotoAction implements UploadedImage.OnImageRemoveListener {
        @Override
        public void onRemove(UploadedImage image) {
            removeImage(image);
        }
    }

    private class RotatePhotoAction implements UploadedImage.OnImageRotateListener {
        @Override
        public void onRotate(UploadedImage image, Bitmap rotatedBitmap) {
            // Sends the image again under its existing server id; a fresh ImageUploadListener
            // updates the tile once the request ends.
            image.showUploadingState();
            ItemPublisher.getInstance().updateImage(containingActivity, image.getId(), image.getImageUri(), new ImageUploadListener(image));
        }
    }

    /**
     * Routes one upload's outcome back to the tile it belongs to.
     */
    private class ImageUploadListener implements ItemPublisher.OnImageUploadListener {

        private UploadedImage image;

        public ImageUploadListener(UploadedImage image) {
            this.image = image;
        }

        @Override
        public void onError(Throwable exception) {
            image.hideUploadState();
            image.setErrorState(true);
            // The toast text is the exception message.
            Toast.makeText(containingActivity, exception.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onDone(int imageId) {
            Log.d("View", "image uploaded. imageId: " + imageId);
            // Stores the server id used later by removal, rotation and saved state, and clears the
            // click and load listeners so that a finished tile does not start another upload.
            image.setId(imageId);
            image.hideUploadState();
            image.setOnClickListener(null);
            image.setOnImageLoadedListener(null);
        }
    }

}
