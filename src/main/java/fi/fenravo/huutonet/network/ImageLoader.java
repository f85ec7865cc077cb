/*
 * Loads a bitmap for a URL and delivers it on the main thread through an ImageObserver that wraps
 * the listener. Values starting with "http", and null, go through HttpManager: download on the
 * HTTP executor, then decode on the decode executor. Anything else is parsed as a content Uri and
 * scaled through ImageUtils. The returned Subscription lets the caller stop delivery.
 */
package fi.fenravo.huutonet.network;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.google.common.base.Strings;

import fi.fenravo.huutonet.ui.ImageViewObserver;
import fi.fenravo.huutonet.utils.ImageUtils;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.Subscriptions;
import rx.util.functions.Func1;

public class ImageLoader {

   public static Subscription loadImage(Context context, ImageView imageView, String url) {
      return loadImage(context, url, new ImageViewObserver(context, imageView));
   }

   public static Subscription loadImage(Context context, String url, Observer<Bitmap> listener) {

      // A null url takes the remote branch and ends as an error there.
      if (url != null && !url.startsWith("http")) {
         return getLocalBitmap(context.getContentResolver(), url, listener)
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe(new ImageObserver(url, listener));
      } else {
         return getRemoteBitmap(url)
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe(new ImageObserver(url, listener));
      }
   }

   private static Observable<Bitmap> getRemoteBitmap(String url) {

      // A null or empty URL fails at once without touching HttpManager.
      if (Strings.isNullOrEmpty(url)) {
         return Observable.error(new NullPointerException("Image URL is empty."));
      }

      // flatMap passes the downloaded bytes to a decode task, so the bitmap arrives only after
      // both tasks have finished.
      return HttpManager.getInstance().getImage(url).flatMap(
            new Func1<byte[], Observable<Bitmap>>() {
               @Override
               public Observable<Bitmap> call(final byte[] bytes) {
                  // Relies on initInstance having run; otherwise getInstance returns null.
                  return HttpManager.getInstance().decodeImage(bytes);
               }
            });
   }

   private static Observable<Bitmap> getLocalBitmap(final ContentResolver contentResolver,
                                                    final String url,
                                                    final Observer<Bitmap> listener) {

      // No subscribeOn is applied, so the scaling runs on the subscribing thread; observeOn moves
      // only the delivery to the main thread. The empty subscription cannot interrupt the work.
      return Observable.create(new Observable.OnSubscribeFunc<Bitmap>() {

         @Override
         public Subscription onSubscribe(Observer<? super Bitmap> observer) {
            try {
               observer.onNext(ImageUtils.getScaledBitmap(contentResolver, Uri.parse(url)));
               observer.onCompleted();
            } catch (Exception e) {
               observer.onError(e);
            }
            return Subscriptions.empty();
         }
      });
   }
}
