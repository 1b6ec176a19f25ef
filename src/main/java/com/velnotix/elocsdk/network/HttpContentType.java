/*
 * Header name and MIME values that HttpRequest.connect matches against the response Content-Type
 * to choose how to read the body.
 */
package com.velnotix.elocsdk.network;

public class HttpContentType {
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String TYPE_JSON = "application/json";
    public static final String TYPE_TEXT = "text/plain";
    public static final String TYPE_IMAGE_JPEG = "image/jpeg";
    public static final String TYPE_IMAGE_PNG = "image/png";
}
