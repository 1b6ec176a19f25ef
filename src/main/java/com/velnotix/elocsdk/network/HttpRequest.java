/*
 * Describes one HTTP call and performs it with HttpURLConnection. The constructors fix the method,
 * the URL and an optional body. connect then opens a new connection, adds the auth and Signature
 * headers, sends the body and reads the reply into responseCode and responseData. A 200 body is
 * decoded by Content-Type into a Bitmap, JSON, text or bytes, while an error body is read as text,
 * or as JSON for 400. Each connect opens a fresh connection, so a request can be sent again, as
 * HttpTask does after a token refresh.
 */
package com.velnotix.elocsdk.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velnotix.elocsdk.ElocSDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {
    private static final String ERROR_CODE = "error_code";
    private static final int CONNECT_TIMEOUT = 2500;
    private static final int READ_TIMEOUT = 2500;
    protected String method = null;
    protected String url = null;
    protected byte[] output = null;
    protected HttpURLConnection connection = null;
    protected InputStream entityStream = null;
    protected int responseCode = 0;
    protected Object responseData = null;
    protected String signature = null;

    static {
        // Accept what the default verifier accepts, plus the resource host.
        HostnameVerifier RELAXED_HOSTNAME_VERIFIER = new HostnameVerifier() {
            private final HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();

            @Override
            public boolean verify(String hostname, SSLSession session) {
                return verifier.verify(hostname, session) || hostname.equals("rs.vendor.example");
            }
        };
        HttpsURLConnection.setDefaultHostnameVerifier(RELAXED_HOSTNAME_VERIFIER);
    }

    public HttpRequest(String method, String url) {
        init(method, url, null);
    }

    public HttpRequest(String method, String url, String data) {
        // When HttpMethod.hasBody is false, data travels as a query string: "/user" with "a=1"
        // becomes "/user?a=1".
        if (HttpMethod.hasBody(method)) {
            try {
                init(method, url, data.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            init(method, String.format("%s?%s", url, data), null);
        }
    }

    public HttpRequest(String method, String url, byte[] output) {
        init(method, url, output);
    }

    public HttpRequest(String method, String url, UrlParams data) {
        this(method, url, data.toString());
    }

    private void init(String method, String url, byte[] output) {
        this.method = method;
        // Example: "/items" becomes the base URI followed by "/items"; any other URL is kept as
        // given.
        if (url.startsWith("/")) {
            this.url = ElocSDK.INSTANCE.getBaseUri().concat(url);
        } else {
            this.url = url;
        }
        this.output = output;
    }

    public int connect() throws IOException {
        return connect(READ_TIMEOUT);
    }

    public int connect(int readTimeout) throws IOException {
        // Each call replaces the connection, so responseCode reflects the latest attempt.
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(readTimeout);
        connection.setRequestMethod(method);
        // Headers are set before the body is written, because getOutputStream starts the request
        // and later header changes are refused.
        HttpAuth.auth(connection);
        if (signature != null) {
            connection.setRequestProperty("Signature", signature);
        }
        if (output != null) {
            connection.setDoOutput(true);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(output);
                os.flush();
            }
        }
        connection.connect();
        responseCode = connection.getResponseCode();
        // A parse failure below is swallowed: responseData keeps its earlier value while connect
        // still returns 200.
        if (responseCode == 200) {
            entityStream = connection.getInputStream();
            // Matched without parameters such as "; charset=utf-8"; a missing type reads as bytes.
            String type = connection.getContentType();
            switch (type == null ? "" : type.split(";")[0].trim()) {
                case HttpContentType.TYPE_IMAGE_JPEG:
                case HttpContentType.TYPE_IMAGE_PNG:
                    try {
                        responseData = toBitmap();
                    } catch (IOException ignored) {
                    }
                    break;
                case HttpContentType.TYPE_JSON:
                    try {
                        responseData = toJson();
                    } catch (JSONException ignored) {
                    }
                    break;
                case HttpContentType.TYPE_TEXT:
                    responseData = toText();
                    break;
                default:
                    responseData = toBytes();
                    break;
            }
        } else if ((entityStream = connection.getErrorStream()) != null) {
            // An error without a body has no error stream.
            if (responseCode == 400) {
                try {
                    JSONObject json = (JSONObject) (responseData = toJson());
                    // The body's error_code replaces the HTTP status: a 400 with {"error_code":
                    // 1002} makes connect return 1002.
                    responseCode = json.getInt(ERROR_CODE);
                } catch (JSONException | ClassCastException ignored) {
                    // A body that is no JSON object keeps the 400.
                }
            } else {
                responseData = toText();
            }
        }
        // The stream is closed here, so the body can only be read inside connect; callers use
        // getResponseData.
        if (entityStream != null) {
            entityStream.close();
        }
        return responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Object getResponseData() {
        return responseData;
    }

    /**
     * Reads to the end of the stream in 1024-byte chunks; an empty body gives an empty array.
     */
    private byte[] toBytes() throws IOException {
        int len = 0;
        byte[] buf = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while ((len = entityStream.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    private String toText() throws IOException{
        int len = 0;
        byte[] buf = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while ((len = entityStream.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        // Decodes as UTF-8 whatever charset the server declares.
        return out.toString("UTF-8");
    }

    /**
     * Only spaces are skipped before the first character chooses the form: "  [1]" gives a
     * JSONArray, "{...}" gives a JSONObject, and other text, a leading tab or newline, or a body
     * of only spaces comes back as the String.
     */
    private Object toJson() throws IOException, JSONException {
        String s = toText();
        char c;
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if (c == '{') {
                return new JSONObject(s);
            } else if (c == '[') {
                return new JSONArray(s);
            } else if (c != ' ') {
                return s;
            }
        }
        return s;
    }

    private Bitmap toBitmap() throws IOException {
        // BitmapFactory returns null for data it cannot decode, so a 200 image reply can leave
        // null.
        return BitmapFactory.decodeStream(entityStream);
    }

    /**
     * Valid only after connect, since connection is null until then.
     */
    public String getContentType() {
        return connection.getContentType();
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append(this.getClass().getSimpleName()).append(" : ")
                .append(method).append(" : ").append(url)
                .append(output != null ? " : " + new String(output) : "")
                .toString();
    }

}
