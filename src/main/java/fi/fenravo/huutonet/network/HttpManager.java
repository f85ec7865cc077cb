/*
 * Runs HTTP requests and image decoding on background TaskExecutors and exposes each one as a lazy
 * RxJava Observable. Each public request method builds a task only when someone subscribes, queues
 * it on httpExecutor or imageDecodeExecutor, and returns a subscription whose unsubscribe cancels
 * that task. HttpTask.onExecute resolves the path against baseUrl and opens it through the
 * HuutoHttpClient kept for the current thread. It sends method, headers and body, picks a stream
 * by status code, and hands that stream to the subclass's onDownload, which reports to the
 * observer. initInstance must run once with a Context; until then getInstance returns null.
 */
package fi.fenravo.huutonet.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.squareup.okhttp.HttpResponseCache;

import fi.fenravo.huutonet.HuutoNetProperties;
import fi.fenravo.huutonet.exeptions.ErrorMapper;
import fi.fenravo.huutonet.exeptions.HttpErrorException;
import fi.fenravo.huutonet.utils.ImageUtils;
import fi.fenravo.huutonet.utils.NumberUtils;
import fi.fenravo.huutonet.utils.URLUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.subscriptions.Subscriptions;
import rx.util.functions.Action0;

public class HttpManager {

  private static final boolean LOG_DEBUG = HuutoNetProperties.DEBUG;
  private static final String LOG_TAG = HttpManager.class.getSimpleName();

  /**
   * Set only by initInstance; it stays null until that has run.
   */
  private static HttpManager instance;
  private Context context;
  /**
   * Keyed by thread id so each executor thread reuses one client. The map is synchronized because
   * several worker threads may add to it at once.
   */
  private Map<Long, HuutoHttpClient> httpClients;
  /**
   * Used where a task must add no query parameters or headers.
   */
  private static final Map<String, String> EMPTY_PARAMS = Collections.emptyMap();

  private TaskExecutor httpExecutor;
  private TaskExecutor imageDecodeExecutor;

  /**
   * Stays null if BASE_URL is malformed, since that error is only logged.
   */
  private URL baseUrl;

  private HttpManager(Context context) {
    this.context = context;
    httpClients = Collections.synchronizedMap(new HashMap<Long, HuutoHttpClient>());

    httpExecutor = new TaskExecutor("httpThread", 3);

    imageDecodeExecutor = new TaskExecutor("imageDecodeThread", 2);
    try {
      baseUrl = new URL(HuutoNetProperties.BASE_URL);
    } catch (MalformedURLException e) {
      Log.e(LOG_TAG, "failed to create base url", e);
    }
    installCache(context);
  }

  /**
   * Synchronized and guarded by the null check, so later calls keep the first instance and their
   * context is ignored; the null check on context applies only to the first call.
   */
  public static synchronized void initInstance(Context context) {
    if (instance == null) {
      Preconditions.checkNotNull(context);
      instance = new HttpManager(context);
    }
  }

  public static synchronized HttpManager getInstance() {
    return instance;
  }

  /**
   * Uses a new default Request, so the method, parameters and headers are whatever Request
   * supplies by default.
   */
  public Observable<String> getJson(String path) {
    return doGet(path, new Request());
  }

  /**
   * Parameters end up in the query string, because onExecute appends them to the path, and
   * formData is null, so no body is sent.
   */
  public Observable<String> doGet(final String path, final Request request) {

    Preconditions.checkNotNull(path);

    // Observable.create defers the work: nothing runs until subscribe, and every subscription
    // starts its own request.
    return Observable.create(new Observable.OnSubscribeFunc<String>() {

      @Override
      public Subscription onSubscribe(Observer<? super String> observer) {
        HttpStringTask task = new HttpStringTask(request.getMethod(), path, request.getParameters(),
            request.getHeaders(), null, observer);
        httpExecutor.executeTask(task);
        return createCancelableSubscription(task, httpExecutor);
      }
    });
  }

  /**
   * Unlike doGet, the parameters are encoded once here as the request body and EMPTY_PARAMS keeps
   * them out of the URL. postData writes that body only for POST or PUT.
   */
  public Observable<String> doSend(final String path, final Request request) {

    Preconditions.checkNotNull(path);
    final String formData = URLUtils.encodeUrlParameters(request.getParameters(), false);

    return Observable.create(new Observable.OnSubscribeFunc<String>() {

      @Override
      public Subscription onSubscribe(Observer<? super String> observer) {
        HttpStringTask task =
            new HttpStringTask(request.getMethod(), path, EMPTY_PARAMS, request.getHeaders(),
                formData, observer);
        httpExecutor.executeTask(task);
        return createCancelableSubscription(task, httpExecutor);
      }
    });
  }

  /**
   * The bitmap is compressed and written as a multipart part when the task runs. The request's
   * parameters still go into the query string.
   */
  public Observable<String> doSendImage(final String path, final Request request,
      final Bitmap bitmap) {

    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(bitmap);
    return Observable.create(new Observable.OnSubscribeFunc<String>() {

      @Override
      public Subscription onSubscribe(Observer<? super String> observer) {
        HttpPostImageTask task =
            new HttpPostImageTask(request.getMethod(), path, request.getParameters(), request
                .getHeaders(), bitmap, observer);
        httpExecutor.executeTask(task);
        return createCancelableSubscription(task, httpExecutor);
      }
    });
  }

  /**
   * Shares the HTTP executor with the JSON calls but enables the HTTP cache and sends no headers.
   */
  public Observable<byte[]> getImage(final String url) {

    Preconditions.checkNotNull(url);

    return Observable.create(new Observable.OnSubscribeFunc<byte[]>() {

      @Override
      public Subscription onSubscribe(Observer<? super byte[]> observer) {

        HttpImageGetTask task = new HttpImageGetTask(url, EMPTY_PARAMS, observer);
        httpExecutor.executeTask(task);
        return createCancelableSubscription(task, httpExecutor);
      }
    });
  }

  /**
   * Runs on its own executor, so decoding does not take up the threads that serve HTTP requests.
   */
  public Observable<Bitmap> decodeImage(final byte[] bytes) {

    Preconditions.checkNotNull(bytes);

    return Observable.create(new Observable.OnSubscribeFunc<Bitmap>() {

      @Override
      public Subscription onSubscribe(Observer<? super Bitmap> observer) {
        ImageDecodeTask task = new ImageDecodeTask(bytes, observer);
        imageDecodeExecutor.executeTask(task);

        // return cancelable subscription
        return createCancelableSubscription(task, imageDecodeExecutor);
      }
    });
  }

  /**
   * Unsubscribing removes the task from the executor that was given. Only string tasks are logged
   * when that happens.
   */
  private Subscription createCancelableSubscription(final TaskExecutor.Task task,
      final TaskExecutor executor) {
    return Subscriptions.create(new Action0() {
      @Override
      public void call() {
        if (LOG_DEBUG && task instanceof HttpStringTask) {
          Log.d(LOG_TAG, "unsubscribed task: " + task.toString());
        }
        executor.cancelTask(task);
      }
    });
  }

  /**
   * Holds one request's settings. On success the observer is answered by the subclass's
   * onDownload; on any exception it gets onError from onExecute.
   */
  private abstract class HttpTask<T> extends TaskExecutor.Task {

    protected Observer<? super T> observer;
    protected Request.HttpMethod method;
    protected String path;
    protected String formData;
    protected Map<String, String> parameters;
    protected Map<String, String> headers;
    protected boolean useHttpCache;

    protected HttpTask(Request.HttpMethod method, String path, Map<String, String> parameters,
        Map<String, String> headers, String formData, boolean useHttpCache,
        Observer<? super T> observer) {
      this.method = method;
      this.formData = formData;
      this.path = path;
      this.parameters = parameters;
      this.headers = headers;
      this.useHttpCache = useHttpCache;
      this.observer = observer;

    }

    @Override
    public void onExecute() {

      long start = System.nanoTime();

      // Rewrites path in place, so toString and the error logs afterwards show the URL with its
      // query string.
      path += URLUtils.encodeUrlParameters(this.parameters);

      if (LOG_DEBUG) {
        log(LOG_TAG, "url: " + method + " " + path);
      }

      InputStream inputStream = null;
      HttpURLConnection connection = null;

      // Clients are created lazily, one per executor thread, and stay in httpClients for the
      // manager's lifetime.
      HuutoHttpClient client = httpClients.get(Thread.currentThread().getId());
      if (client == null) {
        client = new HuutoHttpClient(context);
        httpClients.put(Thread.currentThread().getId(), client);
      }

      try {

        // Standard URL resolution: a relative path is joined to baseUrl, while a full URL, as
        // getImage receives, replaces it. If baseUrl is null, a relative path throws
        // MalformedURLException, and the catch below reports it.
        URL url = new URL(baseUrl, path);
        connection = client.open(url);

        setRequestMethod(connection);
        setHeaders(connection);
        connection.setUseCaches(useHttpCache);
        connection.connect();

        // Only POST and PUT write a body; GET and DELETE ignore formData.
        if (method == Request.HttpMethod.POST || method == Request.HttpMethod.PUT) {
          postData(connection);
        }
        int code = connection.getResponseCode();

        if (LOG_DEBUG) {
          log(LOG_TAG, String.format("Response: %s %s in %s sec (%s)", code, connection
              .getResponseMessage(), NumberUtils.durationInSeconds(start, System.nanoTime()), path));
        }

        // 200, 201 and 204 read the normal body. Codes 400 to 499 read the error body and pass it
        // to onDownload as a regular result. Any other code, such as 304 or 500, throws
        // HttpErrorException.
        if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED
            || code == HttpURLConnection.HTTP_NO_CONTENT) {
          inputStream = connection.getInputStream();
        } else if (HttpURLConnection.HTTP_BAD_REQUEST <= code
            && code < HttpURLConnection.HTTP_INTERNAL_ERROR) {
          // getErrorStream can return null; onDownload then throws, and the catch below reports it
          // as onError.
          inputStream = connection.getErrorStream();
        } else {
          throw new HttpErrorException(connection.getResponseCode(), connection.getResponseMessage(),
              url.toString());
        }

        // The stream is closed and the connection dropped only after onDownload has read
        // everything.
        onDownload(path, inputStream);
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (IOException ignore) {

          }
        }
        connection.disconnect();
      } catch (Exception e) {
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (IOException ignore) {

          }
        }

        if (connection != null) {
          connection.disconnect();
        }
        // A 404 is not logged but is still passed to the observer.
        if (!(e instanceof HttpErrorException) || ((HttpErrorException) e).errorCode != 404)
          Log.e(LOG_TAG, String.format("Error: %s: %s:", path, e.getMessage()), e);

        // The observer gets whatever ErrorMapper returns for e, which need not be the raw
        // exception.
        e = ErrorMapper.getUserfriendlyError(e, context);

        observer.onError(e);
      }
    }

    protected void setRequestMethod(HttpURLConnection connection) throws Exception {
      // Any other enum value falls back to GET.
      switch (method) {
        case GET:
          connection.setRequestMethod("GET");
          break;
        case POST:
          connection.setRequestMethod("POST");
          break;
        case DELETE:
          connection.setRequestMethod("DELETE");
          break;
        case PUT:
          connection.setRequestMethod("PUT");
          break;
        default:
          connection.setRequestMethod("GET");
          break;
      }
    }

    /**
     * A null or empty map adds no headers.
     */
    protected void setHeaders(HttpURLConnection connection) throws Exception {
      if (headers != null && !headers.isEmpty()) {
        for (String key : headers.keySet()) {

          if (LOG_DEBUG) {
            log(LOG_TAG, "header: " + key + " " + headers.get(key));
          }
          connection.addRequestProperty(key, headers.get(key));
        }
      }
    }

    /**
     * Null formData, as with doGet, doSendImage and getImage, means no body is written, even for
     * POST or PUT.
     */
    protected void postData(HttpURLConnection connection) throws Exception {

      OutputStreamWriter outputStreamWriter = null;
      if (formData != null) {
        try {

          if (LOG_DEBUG) {
            log(LOG_TAG, "postData: " + formData);
          }

          outputStreamWriter = new OutputStreamWriter(connection.getOutputStream());

          outputStreamWriter.write(formData);
          outputStreamWriter.flush();
          outputStreamWriter.close();
        } catch (Exception e) {
          if (outputStreamWriter != null) {
            try {
              outputStreamWriter.close();
            } catch (IOException ignore) {
            }
          }
          // The writer is closed before the rethrow, and onExecute turns the exception into
          // onError.
          throw e;
        }
      }
    }

    protected void log(String TAG, String msg) {
      Log.d(TAG, msg);
    }

    /**
     * Nothing to release here; stopping the task is left to TaskExecutor.cancelTask.
     */
    @Override
    public void onCancel() {

    }

    @Override
    public String toString() {
      return path;
    }

    public abstract void onDownload(String url, InputStream inputStream) throws Exception;
  }

  /**
   * Text responses, with the HTTP cache turned off (useHttpCache false).
   */
  private class HttpStringTask extends HttpTask<String> {

    HttpStringTask(Request.HttpMethod method, String path, Map<String, String> parameters,
        Map<String, String> headers, String formData, Observer<? super String> observer) {
      super(method, path, parameters, headers, formData, false, observer);
    }

    @Override
    public void onDownload(String url, InputStream inputStream) throws Exception {

      // Reads the whole body as UTF-8 into one string before anything is emitted.
      String response =
          CharStreams.toString(new InputStreamReader(inputStream, Charsets.UTF_8));

      if (LOG_DEBUG) {
        Log.d(LOG_TAG, String.format("onDownload (%s): %s", url, response));
      }

      // Handed on one response at a time: zip in RxJava 0.16.1 loses a pair when one source
      // completes while another is emitting, and the three network threads emit at once.
      synchronized (HttpManager.this) {
        observer.onNext(response);
        observer.onCompleted();
      }
    }
  }

  /**
   * Sends the bitmap as a multipart body; formData is passed as null because postData is replaced
   * below.
   */
  private class HttpPostImageTask extends HttpStringTask {

    private Multipart multipart;
    private Bitmap image;

    HttpPostImageTask(Request.HttpMethod method, String path, Map<String, String> parameters,
        Map<String, String> headers,
        Bitmap image, Observer<? super String> observer) {
      super(method, path, parameters, headers, null, observer);
      this.image = image;
      multipart = new Multipart();
    }

    @Override
    protected void setHeaders(HttpURLConnection connection) throws Exception {
      // The multipart headers go first, then the request headers from the map.
      multipart.writeHeaders(connection);
      super.setHeaders(connection);
    }

    @Override
    protected void postData(HttpURLConnection connection) throws Exception {
      multipart.setContentType("image/jpeg");
      multipart.setContentDisposition("form-data; name=\"image\";filename=\"image.jpg\"");
      multipart.setBody(ImageUtils.commpressToJpeg(image, 80));
      multipart.writeBody(connection);
    }
  }

  /**
   * Downloads raw bytes with the HTTP cache on; log is overridden so image URLs are not written to
   * the debug log.
   */
  private class HttpImageGetTask extends HttpTask<byte[]> {

    HttpImageGetTask(String path, Map<String, String> parameters, Observer<? super byte[]> observer) {
      super(Request.HttpMethod.GET, path, parameters, EMPTY_PARAMS, null, true,
          observer);
    }

    @Override
    public void onDownload(String url, InputStream inputStream) throws Exception {
      // Read errors go to the observer here and do not reach onExecute's catch.
      try {
        byte[] bytes = ByteStreams.toByteArray(inputStream);

        observer.onNext(bytes);
        observer.onCompleted();
      } catch (Exception e) {
        observer.onError(e);
      }
    }

    @Override
    protected void log(String tag, String msg) {
      // do not log
    }
  }

  /**
   * Decodes downloaded bytes into a Bitmap on the decode executor.
   */
  private class ImageDecodeTask extends TaskExecutor.Task {

    private byte[] byteArray;
    private Observer<? super Bitmap> observer;

    ImageDecodeTask(byte[] byteArray, Observer<? super Bitmap> observer) {
      this.byteArray = byteArray;
      this.observer = observer;
    }

    @Override
    public void onExecute() {
      Bitmap image = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
      if (image != null) {
        observer.onNext(image);
        observer.onCompleted();
      } else {
        // BitmapFactory returns null when the bytes are not a decodable image, so null is reported
        // as an error.
        observer.onError(new Exception("Could not decode image"));
      }
    }

    @Override
    public void onCancel() {

    }
  }

  /**
   * 100 × 1024 × 1024 = 104,857,600 bytes.
   */
  private static final long HTTP_CACHE_SIZE = 100L * 1024L * 1024L; // 100 Mb
  private static HttpResponseCache httpResponseCache;

  /**
   * Creates the cache in an "http" folder under the app's cache directory. If that fails, the
   * error is only logged and httpResponseCache stays null.
   */
  private static void installCache(Context context) {
    try {
      final File httpCacheDir = new File(context.getCacheDir(), "http");
      httpResponseCache = new HttpResponseCache(httpCacheDir, HTTP_CACHE_SIZE);
    } catch (IOException e) {
      Log.e(LOG_TAG, "HTTP response cache installation failed.", e);
    }
  }
}
