/*
 * Requests a unix timestamp by GET, sending the given sn value as "sn". No callback is
 * implemented.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.UrlParams;

public class RequestTimeGet extends HttpRequest {

    public RequestTimeGet(String sn) {
        super("GET", URI_TIME_GET, new UrlParams("sn", sn));
    }

    public static final String URI_TIME_GET = "/ble/unix/timestamp";
}
