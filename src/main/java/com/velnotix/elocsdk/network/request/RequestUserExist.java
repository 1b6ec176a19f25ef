/*
 * Asks by POST whether a user exists, sending the phone under the "username" key. The reply is not
 * handled here.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.UrlParams;

public class RequestUserExist extends HttpRequest {

    public RequestUserExist(String phone) {
        super("POST", URL_USER_EXIST, new UrlParams(KEY_USERNAME, phone));
    }


    private static final String URL_USER_EXIST = "/user/exist";

    private static final String KEY_USERNAME = "username";
}
