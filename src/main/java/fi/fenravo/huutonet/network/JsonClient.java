/*
 * Turns server responses into model objects. Each public call first checks the URL and
 * connectivity, then asks HttpManager for an Observable of response text. Each emitted string is
 * mapped through fromJson, which parses it with Gson, falls back to a blank instance when parsing
 * yields nothing, and passes any server error to ErrorMapper. The Context given at construction
 * serves the connectivity check, the error text, image loading and error handling.
 */
package fi.fenravo.huutonet.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.exeptions.ErrorMapper;
import fi.fenravo.huutonet.model.Category;
import fi.fenravo.huutonet.model.JsonModel;
import fi.fenravo.huutonet.utils.ImageUtils;

import rx.Observable;
import rx.util.functions.Func1;

public class JsonClient {

    private static final String LOG_TAG = JsonClient.class.getSimpleName();

    /**
     * Built once per client with CategoryAdapter registered, so any Category field or result is
     * parsed through that adapter instead of by reflection.
     */
    private Gson gson = null;
    private HttpManager httpManager = null;
    private Context context = null;

    /**
     * Static, so every client shares it; each construction replaces it with the localized text
     * from resources, and until then it holds the English default.
     */
    private static String NO_NETWORK = "No Network";

    public JsonClient(Context context){

        this.context = context;
        httpManager = HttpManager.getInstance();

        gson = new GsonBuilder().registerTypeAdapter(Category.class, new CategoryAdapter()).create();

        NO_NETWORK = context.getString(R.string.error_no_network);
    }

    /**
     * Emits one parsed model for each string that HttpManager.doGet emits. An empty or null URL
     * gives an Observable that completes without items; being offline gives one that fails with
     * the NO_NETWORK message.
     */
    public <T extends JsonModel> Observable<T> doGet(final String url, final Request request, final Class<T> modelClass){

        if (Strings.isNullOrEmpty(url)){

            return Observable.empty();

        } else if (!isOnline()){

            return Observable.error(new RuntimeException(NO_NETWORK));
        }

        // Catches only exceptions thrown while the Observable is being built; failures during the
        // request itself arrive through the Observable. Rewrapping keeps only the message,
        // dropping the original type and stack trace.
        try {

            return httpManager.doGet(url, request)
                    .map(new Func1<String, T>() {
                        @Override
                        public T call(String json) {

                            return fromJson(json, modelClass);
                        }
                    });

        } catch (Exception e) {

            return Observable.error(new RuntimeException(e.getMessage()));
        }
    }

    /**
     * Same checks and parsing as doGet, but the call goes through HttpManager.doSend.
     */
    public <T extends JsonModel> Observable<T> doUpdate(final String url, final Request request, final Class<T> modelClass){

        if (Strings.isNullOrEmpty(url)){

            return Observable.empty();

        } else if (!isOnline()){

            return Observable.error(new RuntimeException(NO_NETWORK));
        }

        try {

            return httpManager.doSend(url, request)
                    .map(new Func1<String, T>() {
                        @Override
                        public T call(String json) {

                            return fromJson(json, modelClass);
                        }
                    });

        } catch (Exception e) {

            return Observable.error(new RuntimeException(e.getMessage()));
        }
    }

    /**
     * The image is read and scaled on the calling thread before any network work starts, so a load
     * failure surfaces as an error Observable rather than a failed request.
     */
    public <T extends JsonModel> Observable<T> doPostImage(final String url, final Request request,
                                                           final String imageUri, final Class<T> modelClass){

        if (Strings.isNullOrEmpty(url)){

            return Observable.empty();

        } else if (!isOnline()){

            return Observable.error(new RuntimeException(NO_NETWORK));
        }

        try {

            // load a scaled bitmap of the image
            Bitmap bitmap = ImageUtils.getScaledBitmap(context.getContentResolver(), imageUri, 1000);

            return httpManager.doSendImage(url, request, bitmap)
                    .map(new Func1<String, T>() {

                        @Override
                        public T call(String json) {

                            return fromJson(json, modelClass);
                        }
                    });

        } catch (Exception e) {

            return Observable.error(new RuntimeException(e.getMessage()));
        }
    }

    /**
     * Gson returns null for empty input, so the model's no-argument constructor supplies a blank
     * instance instead; if that also fails, the failure is logged and null is returned. A model
     * carrying an error is passed to ErrorMapper and still returned, so the caller sees the error
     * as well.
     */
    private <T extends JsonModel> T fromJson(String json, Class<T> modelClass){

        T model = gson.fromJson(json, modelClass);

        if (model == null){

            try {

                model = modelClass.newInstance();

            } catch (Exception e){

                Log.e(LOG_TAG, "failed to create instance", e);
            }
        }

        if (model != null && model.hasError()){

            ErrorMapper.handleError(model.getError(), context);
        }

        return model;
    }

    /**
     * Delegates to NetworkHelper with the stored Context.
     */
    private boolean isOnline(){

        return NetworkHelper.isOnline(context);
    }
}
