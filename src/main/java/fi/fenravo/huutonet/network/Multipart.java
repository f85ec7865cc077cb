package fi.fenravo.huutonet.network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * One-part multipart/form-data request body on an HttpURLConnection. writeHeaders sets the
 * request's Content-Type with the boundary and must run before connect; writeBody writes the part
 * (its headers, then the bytes) and the closing boundary.
 */
class Multipart {

    private static final String CRLF = "\r\n";
    private static final String TWO_HYPHENS = "--";
    private static final Charset HEADER_CHARSET = Charset.forName("UTF-8");

    private final String boundary;
    private String contentType;
    private String contentDisposition;
    private byte[] body;

    Multipart() {
        boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Content-Type of the part, e.g. "image/jpeg".
     */
    void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Content-Disposition of the part, e.g. form-data; name="image";filename="image.jpg".
     */
    void setContentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
    }

    void setBody(byte[] body) {
        this.body = body;
    }

    void writeHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    /**
     * Writes the part and closes the request stream; headers left unset are left out.
     */
    void writeBody(HttpURLConnection connection) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append(TWO_HYPHENS).append(boundary).append(CRLF);
        if (contentDisposition != null) {
            head.append("Content-Disposition: ").append(contentDisposition).append(CRLF);
        }
        if (contentType != null) {
            head.append("Content-Type: ").append(contentType).append(CRLF);
        }
        head.append(CRLF);

        OutputStream out = connection.getOutputStream();
        try {
            out.write(head.toString().getBytes(HEADER_CHARSET));
            if (body != null) {
                out.write(body);
            }
            out.write((CRLF + TWO_HYPHENS + boundary + TWO_HYPHENS + CRLF).getBytes(HEADER_CHARSET));
            out.flush();
        } finally {
            out.close();
        }
    }
}
