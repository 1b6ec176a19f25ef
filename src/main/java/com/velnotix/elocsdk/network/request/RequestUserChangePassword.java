/*
 * Sends a PUT to /user/password with the username, the zone, the old password under "old", the new
 * one under "password" and a code. Only old and code come after a setIgnoreNext call tied to their
 * own null check; username, zone and the new password have none.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.UrlParams;

public class RequestUserChangePassword extends HttpRequest {

    public RequestUserChangePassword(String phone, String zone, String oldPassword, String newPassword, String code) {
        super("PUT", URI_USER_CHANGE_PASSWORD, new UrlParams(KEY_USERNAME, phone).addParam(KEY_ZONE, zone)
                .setIgnoreNext(oldPassword == null).addParam(KEY_OLD_PASSWORD, oldPassword)
                .addParam(KEY_NEW_PASSWORD, newPassword).setIgnoreNext(code == null).addParam(KEY_CODE, code));
    }

    private static final String URI_USER_CHANGE_PASSWORD = "/user/password";

    private static final String KEY_USERNAME = "username";
    private static final String KEY_ZONE = "zone";
    private static final String KEY_CODE = "code";
    private static final String KEY_OLD_PASSWORD = "old";
    private static final String KEY_NEW_PASSWORD = "password";
}
