/*
 * Updates the /shlock resource by PUT with a name and a password. Each parameter comes after a
 * setIgnoreNext call given its own null check. No callback is implemented, so the local sh_ values
 * are not changed here.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.UrlParams;

public class RequestShlockPut extends HttpRequest {

    public RequestShlockPut(String name, String password) {
        super("PUT", URI_SHLOCK_PUT, new UrlParams().setIgnoreNext(name == null).addParam(KEY_NAME, name)
                .setIgnoreNext(password == null).addParam(KEY_PASSWORD, password));
    }

    public static final String URI_SHLOCK_PUT = "/shlock";

    public static final String KEY_NAME = "name";
    public static final String KEY_PASSWORD = "password";
}
