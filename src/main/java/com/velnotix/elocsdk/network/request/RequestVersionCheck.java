/*
 * Deprecated GET of /version/android/75, formatted from the URI template with the platform and a
 * fixed number. The reply is not handled here.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.network.HttpRequest;

import java.util.Locale;

@Deprecated
public class RequestVersionCheck extends HttpRequest {

    @Deprecated
    public RequestVersionCheck() {
        // Locale.US keeps the %d value in ASCII digits.
        super("GET", String.format(Locale.US, URI_VERSION_CHECK, PLATFORM, 75));
    }

    public static final String URI_VERSION_CHECK = "/version/%s/%d";

    public static final String PLATFORM = "android";
}
