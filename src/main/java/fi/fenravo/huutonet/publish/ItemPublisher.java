/*
 * Coordinates listing publication as a single shared instance: image uploads, form validation
 * leading to a preview, and final publish confirmation, each an Rx request from ItemController
 * observed on the main thread. The draft item id returned by the server after an image upload or a
 * validation is kept and attached to every later request, with 0 meaning no draft yet. Active
 * subscriptions are keyed by Uri string, image id or a fixed key, so a repeated request for the
 * same key unsubscribes the earlier one. previewItem must run before publishItem, which does
 * nothing without the item built from the form, and finish expects that item to be set.
 */
package fi.fenravo.huutonet.publish;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.analytics.Analytics;
import fi.fenravo.huutonet.controller.ItemController;
import fi.fenravo.huutonet.exeptions.ContactInfoRequiredException;
import fi.fenravo.huutonet.item.ContactInfoMissingDialog;
import fi.fenravo.huutonet.item.ItemFragmentActivity;
import fi.fenravo.huutonet.item.ItemPreviewFragmentActivity;
import fi.fenravo.huutonet.model.AddImageResponse;
import fi.fenravo.huutonet.model.ConfirmPublishResponse;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.ItemResponse;
import fi.fenravo.huutonet.model.PublishItemResponse;

import java.util.HashMap;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class ItemPublisher {

    private static final String LOG_TAG = "ItemPublisher";
    private static final String CREATE_SUBSCRIPTION_KEY = "createSubscription";
    private static final String VALIDATE_SUBSCRIPTION_KEY = "validateSubscription";
    /**
     * Created lazily by getInstance and never reset in this class.
     */
    private static ItemPublisher singleton;

    /**
     * Keyed by source Uri string for uploads, by image id for removals, and by the two fixed keys
     * for validation and publishing.
     */
    private HashMap<String, Subscription> subscriptions;
    private PublishItemActivity formActivity;
    private ItemPreviewFragmentActivity previewActivity;
    private Item item;
    /**
     * Zero until the server returns an item id; set by the upload and validation observers and
     * cleared by cancel.
     */
    private int draftItemId;

    protected ItemPublisher() {
        this.subscriptions = new HashMap<String, Subscription>();
    }

    public static ItemPublisher getInstance() {
        if (singleton == null) {
            singleton = new ItemPublisher();
        }
        return singleton;
    }

    public void launchActivity(Context context) {
        // Any earlier flow is cancelled first, so a stale draft id or pending request does not
        // carry into the new listing.
        cancel();
        if (UserManager.getInstance().getCurrentUser().isContactInfoMissing()) {
            ContactInfoMissingDialog.show(context);
            return;
        }
        PublishItemActivity.launch(context);
        Analytics.sendItemPublishStartedEvent(context);
    }

    /**
     * On the first upload draftItemId is still 0; the response's itemId then becomes the draft for
     * every later request. A null Uri is ignored.
     */
    public void uploadImage(Context context, Uri sourceUri, OnImageUploadListener listener) {
        if (sourceUri != null) {
            unsubscribe(sourceUri.toString());
            Subscription subscription = ItemController.getInstance().addImage(context, draftItemId, sourceUri)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ImageUploadObserver(listener));
            subscriptions.put(sourceUri.toString(), subscription);
        }
    }

    public void updateImage(Context context, int imageId, Uri sourceUri, OnImageUploadListener listener) {
        if (sourceUri != null) {
            // Uses the same key as uploadImage, so an upload still running for this Uri is
            // unsubscribed.
            unsubscribe(sourceUri.toString());
            Subscription subscription = ItemController.getInstance().updateImage(context, draftItemId, imageId, sourceUri)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ImageUploadObserver(listener));
            subscriptions.put(sourceUri.toString(), subscription);
        }
    }

    public void removeImage(int imageId) {
        // Runs only when the draft and the image both exist on the server; the result and any
        // error are discarded by EmptyObserver.
        if (draftItemId > 0 && imageId > 0) {
            unsubscribe("" + imageId);
            Subscription subscription = ItemController.getInstance().removeImage(draftItemId, imageId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new EmptyObserver());
            subscriptions.put("" + imageId, subscription);
        }
    }

    public void previewItem(PublishItemActivity activity) {
        // The form and item are kept for the validation observer, which opens the preview on
        // success.
        formActivity = activity;
        item = formActivity.createItemFromForm();
        item.id = draftItemId;
        unsubscribe(VALIDATE_SUBSCRIPTION_KEY);
        Subscription subscription = ItemController.getInstance().validateItem(activity, item)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ValidateItemObserver());
        subscriptions.put(VALIDATE_SUBSCRIPTION_KEY, subscription);
    }

    public void publishItem(ItemPreviewFragmentActivity previewActivity) {
        this.previewActivity = previewActivity;
        // Uses the item stored by previewItem; without it no request is made.
        if (item != null) {
            item.id = draftItemId;
            unsubscribe(CREATE_SUBSCRIPTION_KEY);
            Subscription subscription = ItemController.getInstance().confirmItemPublish(this.previewActivity, item)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new PublishItemObserver());
            subscriptions.put(CREATE_SUBSCRIPTION_KEY, subscription);
        }
    }

    public void finish(Activity activity) {
        item.publishingStatus = Item.PublishingStatus.JUST_PUBLISHED;
        ItemFragmentActivity.launchRecentlyPublished(activity, item);
        activity.finish();
    }

    /**
     * Drops activities, item and draft id and unsubscribes everything, so the next flow starts
     * without a draft.
     */
    public void cancel() {
        formActivity = null;
        previewActivity = null;
        item = null;
        draftItemId = 0;
        // Unsubscribes every entry, then empties the map.
        for (String key : subscriptions.keySet()) {
            unsubscribe(key);
        }
        subscriptions.clear();
    }

    /**
     * Only unsubscribes; the map entry stays until it is overwritten by put or cleared by cancel.
     */
    private void unsubscribe(String subscriptionKey) {
        Subscription subscription = subscriptions.get(subscriptionKey);
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    /**
     * Swallows results and errors of image removal.
     */
    class EmptyObserver implements Observer<ItemResponse> {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onNext(ItemResponse response) {
        }
    }

    private class ImageUploadObserver implements Observer<AddImageResponse> {

        private OnImageUploadListener listener;

        public ImageUploadObserver(OnImageUploadListener listener) {
            this.listener = listener;
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            Log.e(LOG_TAG, "upload image failed: " + e.getMessage());
            if (listener != null) {
                listener.onError(e);
            }
        }

        @Override
        public void onNext(AddImageResponse response) {
            // Records the item id from the response so that later uploads and validation attach to
            // the same draft.
            draftItemId = response.itemId;
            if (listener != null) {
                listener.onDone(response.getImageId());
            }
        }
    }

    private class PublishItemObserver implements Observer<ConfirmPublishResponse> {

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            Log.e(LOG_TAG, "publish item failed: " + e.getMessage());
            if (previewActivity != null) {
                Toast.makeText(previewActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                previewActivity.resetPreview();
            }
        }

        @Override
        public void onNext(ConfirmPublishResponse response) {
            // On success opens the finished screen, closes the form and preview, and drops both
            // references.
            PublishItemFinishedActivity.launch(previewActivity);
            Analytics.sendItemPublishEvent(previewActivity, item, "julkaistu");
            if (formActivity != null) {
                formActivity.finish();
            }
            if (previewActivity != null) {
                previewActivity.finish();
            }
            formActivity = null;
            previewActivity = null;
        }
    }

    private class ValidateItemObserver implements Observer<PublishItemResponse> {

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            Log.e(LOG_TAG, "validate item failed: " + e.getMessage());
            if (formActivity != null) {
                // A contact-info error opens the dialog on the form; any other error is shown as a
                // server-side validation error.
                if (e instanceof ContactInfoRequiredException) {
                    ContactInfoMissingDialog.show(formActivity);
                } else {
                    formActivity.showServerSideValidationError(e);
                }
            }
        }

        @Override
        public void onNext(PublishItemResponse response) {
            // Validation returns the draft id, which is stored and set on the item before the
            // preview opens.
            draftItemId = response.getItemId();
            item.id = draftItemId;
            ItemPreviewFragmentActivity.launch(formActivity, item);
            Analytics.sendItemPublishEvent(formActivity, item, "esikatselu");
        }
    }

    /**
     * Called on the main thread because every request here is observed on
     * AndroidSchedulers.mainThread().
     */
    public interface OnImageUploadListener {

        public void onDone(int imageId);

        public void onError(Throwable exception);
   }

}
