/*
 * Builds a password-grant POST to the same token endpoint that the refresh request uses. It sends
 * client credentials, the user's name and password, an optional zone and fixed device and app
 * details. On status 200 the SDK is marked online. If the body is also a JSONObject, the zone and
 * username are saved in KVData under "region_code" and "username" and the token object goes to
 * HttpAuth.setToken. Zone and username are kept in fields because the callback runs after
 * construction and needs them.
 */
package com.velnotix.elocsdk.network.request;

import android.os.Build;

import com.velnotix.elocsdk.ElocSDK;
import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.network.HttpAuth;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.UrlParams;

import org.json.JSONObject;

public class RequestOauthLogin extends HttpRequest implements HttpTask.Callback {

    @Deprecated
    public RequestOauthLogin(String username, String password) {
        // Passes null as the zone, and that null is also the value later saved under region_code.
        this(username, password, null);
    }

    public RequestOauthLogin(String username, String password, String zone) {
        super("POST", URI_OAUTH_LOGIN, new UrlParams(KEY_GRANT_TYPE, GRANT_TYPE)
                .addParam(KEY_CLIENT_ID, ElocSDK.INSTANCE.getClientId())
                .addParam(KEY_CLIENT_SECRET, ElocSDK.INSTANCE.getClientSecret())
                .setIgnoreNext(zone == null).addParam(KEY_ZONE, zone)
                .addParam(KEY_USERNAME, username)
                .addParam(KEY_PASSWORD, password)
                .addParam(KEY_DEVICE_NAME, DEVICE_NAME)
                .addParam(KEY_DEVICE_ID, DEVICE_ID)
                .addParam(KEY_SYSTEM_VERSION, SYSTEM_VERSION)
                .addParam(KEY_APP_VERSION, APP_VERSION)
                .addParam(KEY_PLATFORM, PLATFORM));
        this.zone = zone;
        this.username = username;
    }

    @Override
    public void call(int type, int status, Object result) {
        if (status == 200) {
            // Online is set on any 200 before the body is checked, so a 200 with a non-object body
            // still marks the SDK online but saves no token.
            ElocSDK.INSTANCE.setOnline(true);
            if (result != null && result instanceof JSONObject) {
                KVData.putAndApply("region_code", zone);
                KVData.putAndApply("username", username);
                HttpAuth.setToken((JSONObject) result);
            }
        }
    }

    private final String zone;
    private final String username;

    private static final String URI_OAUTH_LOGIN = "/oauth/access_token";

    private static final String KEY_GRANT_TYPE = "grant_type";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_CLIENT_SECRET = "client_secret";
    private static final String KEY_ZONE = "zone";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_SYSTEM_VERSION = "system_version";
    private static final String KEY_APP_VERSION = "app_version";
    private static final String KEY_PLATFORM = "platform";

    /**
     * The grant type value is the string "password", taken from the parameter key constant.
     */
    private static final String GRANT_TYPE = KEY_PASSWORD;

    /**
     * This class reads its own copies of the device values when it is initialised.
     */
    private static final String DEVICE_NAME = android.os.Build.MODEL;
    private static final String DEVICE_ID = android.os.Build.SERIAL;
    private static final String SYSTEM_VERSION = Build.VERSION.RELEASE;
    private static final String APP_VERSION = "2.7.4";
    private static final String PLATFORM = "android";

}
