/*
 * Holds the HTTP method, parameters and headers for a single call, with GET as the default method.
 * Both maps are created on the first add, and toString serializes the whole object to JSON with a
 * plain Gson instance.
 */
package fi.fenravo.huutonet.network;

import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Model for the request. Contains method, parameters and headers
 * which are used to construct the request.
 */
public class Request {

    public enum HttpMethod {GET, POST, DELETE, PUT}

    /**
     * Returned by the getters while nothing has been added, so callers iterate an empty map
     * instead of checking for null.
     */
    private static final Map<String, String> EMPTY_MAP = new HashMap<String, String>();

    private HttpMethod method = HttpMethod.GET;
    private Map<String, String> parameters;
    private Map<String, String> headers;

    public void setMethod(HttpMethod method) {

        this.method = method;
    }

    public HttpMethod getMethod() {

        return method;
    }

    public Map<String, String> getParameters() {

        return parameters != null ? parameters : EMPTY_MAP;
    }

    public Map<String, String> getHeaders() {

        return headers != null ? headers : EMPTY_MAP;
    }

    /**
     * Adding a key that already exists replaces its earlier value.
     */
    public void addParameter(String key, String value) {

        if (parameters == null) {

            parameters = new HashMap<String, String>();
        }

        parameters.put(key, value);
    }

    public void addHeader(String key, String value) {

        if (headers == null) {

            headers = new HashMap<String, String>();
        }

        headers.put(key, value);
    }

    @Override
    public String toString() {

        return new GsonBuilder().create().toJson(this);
    }
}
