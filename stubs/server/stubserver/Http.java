/*
 * Stand-in: part of the replacement for the marketplace API server (and the analytics collector and
 * the RATAS targeting service) used for runs and tests. Request parsing and response writing helpers.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads query strings, form bodies and multipart bodies, and writes JSON or byte responses.
 */
final class Http {

    /** Gson that writes nulls, so links such as {@code "offer":null} reach the client as given. */
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private Http() {
    }

    /**
     * An error answered as {@code {"errors":[{"messages":[message],"field":field}]}}.
     */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String field;
        /** Several field errors at once (validation); the first is the one the client shows. */
        List<Map<String, Object>> errors;

        ApiError(int status, String message, String field) {
            super(message);
            this.status = status;
            this.field = field;
        }

        ApiError(int status, List<Map<String, Object>> errors) {
            this(status, (String) ((List<?>) errors.get(0).get("messages")).get(0), (String) errors.get(0).get("field"));
            this.errors = errors;
        }

        ApiError(int status, String message) {
            this(status, message, null);
        }
    }

    /**
     * One part of a multipart/form-data body.
     */
    static class Part {
        String name;
        String filename;
        byte[] body;
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Parses {@code a=1&b=x+y}; keys and values are URL-decoded, a later key wins.
     */
    static Map<String, String> parseParams(String text) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * Splits a multipart/form-data body by the boundary named in the content type. The body is
     * viewed as ISO-8859-1 text, which maps each byte to one char and back.
     */
    static List<Part> parseMultipart(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<Part>();
        int at = contentType.toLowerCase().indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        String delimiter = "--" + contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(delimiter);
        while (start >= 0 && !text.startsWith("--", start + delimiter.length())) {
            int next = text.indexOf("\r\n" + delimiter, start + delimiter.length());
            int headerEnd = text.indexOf("\r\n\r\n", start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            Part part = new Part();
            for (String line : text.substring(start + delimiter.length(), headerEnd).trim().split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    part.name = attribute(line, "name");
                    part.filename = attribute(line, "filename");
                }
            }
            part.body = text.substring(Math.min(headerEnd + 4, next), next).getBytes(StandardCharsets.ISO_8859_1);
            parts.add(part);
            start = next + 2;
        }
        return parts;
    }

    /** Value of {@code key="value"} (quoted or not) in a header line; the key matches exactly. */
    private static String attribute(String line, String key) {
        for (String piece : line.substring(line.indexOf(':') + 1).split(";")) {
            int eq = piece.indexOf('=');
            if (eq > 0 && piece.substring(0, eq).trim().equalsIgnoreCase(key)) {
                return piece.substring(eq + 1).trim().replace("\"", "");
            }
        }
        return null;
    }

    static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        send(exchange, status, "application/json; charset=utf-8", bytes);
    }

    static void sendError(HttpExchange exchange, ApiError error) throws IOException {
        List<Map<String, Object>> errors = error.errors;
        if (errors == null) {
            errors = new ArrayList<Map<String, Object>>();
            errors.add(fieldError(error.field, error.getMessage()));
        }
        sendJson(exchange, error.status, obj("errors", errors));
    }

    /** One entry of an errors list: {"messages":[message],"field":field}. */
    static Map<String, Object> fieldError(String field, String message) {
        List<String> messages = new ArrayList<String>();
        messages.add(message);
        return obj("messages", messages, "field", field);
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static double toDouble(String value, double fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        try {
            return Double.parseDouble(value.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static int toInt(String value, int fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        try {
            return (int) Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** "1" and "true" are true; anything else is false. */
    static boolean toBool(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /** Throws an {@link ApiError} unless the condition holds. */
    static void check(boolean condition, int status, String message, String field) {
        if (!condition) {
            throw new ApiError(status, message, field);
        }
    }

    static void check(boolean condition, int status, String message) {
        check(condition, status, message, null);
    }

    static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** Builds an insertion-ordered JSON object from key, value pairs. */
    static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
