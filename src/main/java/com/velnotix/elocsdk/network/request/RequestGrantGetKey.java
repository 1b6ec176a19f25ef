/*
 * Requests the password for one grant with a GET to /block/grant/password, passing the grant id as
 * gid and keeping it in a field.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.UrlParams;

public class RequestGrantGetKey extends HttpRequest {

    private static final String URI_GRANT_GET_KEY = "/block/grant/password";

    long gid;

    public RequestGrantGetKey(long gid) {
        super("GET", URI_GRANT_GET_KEY,new UrlParams("gid",gid));
        this.gid=gid;
    }
}
