/*
 * Requests the share URL for a lock by appending its id to the path, so 42 gives
 * /lock/share/pwd/url/42.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.network.HttpRequest;

public class RequestLockShareUrl extends HttpRequest {

    private static final String URL_LOCK_SHARE_URL = "/lock/share/pwd/url/";

    public RequestLockShareUrl(int lockId) {
        super("GET", URL_LOCK_SHARE_URL + lockId);
    }

}
