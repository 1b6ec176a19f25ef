/*
 * Builds a percent-encoded query string for HttpRequest, one key at a time. Each typed addParam
 * converts its value with String.valueOf and ends in the String form.
 */
package com.velnotix.elocsdk.network;

import android.net.Uri;

public class UrlParams {
    private StringBuilder params = null;
    /**
     * Skips exactly one following addParam and then resets: new UrlParams("a",
     * 1).setIgnoreNext(true).addParam("b", 2).addParam("c", "x y") gives "a=1&c=x%20y".
     */
    private boolean ignoreNext = false;

    public UrlParams() {}
    public UrlParams(String key, boolean value) {
        addParam(key, value);
    }
    public UrlParams(String key, int value) {
        addParam(key, value);
    }
    public UrlParams(String key, long value) {
        addParam(key, value);
    }
    public UrlParams(String key, float value) {
        addParam(key, value);
    }
    public UrlParams(String key, double value) {
        addParam(key, value);
    }
    public UrlParams(String key, String value) {
        addParam(key, value);
    }

    public UrlParams addParam(String key, boolean value) {
        return addParam(key, String.valueOf(value));
    }
    public UrlParams addParam(String key, int value) {
        return addParam(key, String.valueOf(value));
    }
    public UrlParams addParam(String key, long value) {
        return addParam(key, String.valueOf(value));
    }
    public UrlParams addParam(String key, float value) {
        return addParam(key, String.valueOf(value));
    }
    public UrlParams addParam(String key, double value) {
        return addParam(key, String.valueOf(value));
    }
    public UrlParams addParam(String key, String value) {
        if (ignoreNext) {
            ignoreNext = false;
        } else {
            if (params == null) {
                params = new StringBuilder();
            } else {
                params.append('&');
            }
            params.append(Uri.encode(key));
            params.append('=');
            // A null value is sent as the text "null".
            params.append(Uri.encode(value == null ? "null": value));
        }
        return this;
    }

    public UrlParams setIgnoreNext(boolean b){
        ignoreNext = b;
        return this;
    }

    @Override
    public String toString() {
        // Null, not an empty string, when nothing was added.
        return params != null ? params.toString() : null;
    }
}
