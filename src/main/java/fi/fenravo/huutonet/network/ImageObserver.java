package fi.fenravo.huutonet.network;

import android.graphics.Bitmap;
import android.util.Log;

import rx.Observer;

/**
 * Hands a loaded bitmap, or the failure, on to the listener of an ImageLoader call, logging
 * failures with the image's address.
 */
class ImageObserver implements Observer<Bitmap> {

    private static final String LOG_TAG = ImageObserver.class.getSimpleName();

    private final String url;
    private final Observer<Bitmap> listener;

    ImageObserver(String url, Observer<Bitmap> listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void onCompleted() {
        listener.onCompleted();
    }

    @Override
    public void onError(Throwable e) {
        Log.w(LOG_TAG, "Could not load image " + url + ": " + e);
        listener.onError(e);
    }

    @Override
    public void onNext(Bitmap bitmap) {
        listener.onNext(bitmap);
    }
}
