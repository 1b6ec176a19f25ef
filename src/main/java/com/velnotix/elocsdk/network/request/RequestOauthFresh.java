/*
 * Builds a POST to the token endpoint with a refresh_token grant, sending the SDK's client id and
 * secret together with the given refresh token. When its callback sees status 200 and a JSONObject
 * result, that object goes to HttpAuth.setToken. Any other reply leaves the stored token as it
 * was.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.ElocSDK;
import com.velnotix.elocsdk.network.HttpAuth;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.UrlParams;

import org.json.JSONObject;

public class RequestOauthFresh extends HttpRequest implements HttpTask.Callback {

    public RequestOauthFresh(String refresh_token) {
        super("POST", URI_OAUTH_REFRESH, new UrlParams(KEY_GRANT_TYPE, GRANT_TYPE)
                .addParam(KEY_CLIENT_ID, ElocSDK.INSTANCE.getClientId())
                .addParam(KEY_CLIENT_SECRET, ElocSDK.INSTANCE.getClientSecret())
                .addParam(KEY_REFRESH_TOKEN, refresh_token));
    }

    @Override
    public void call(int type, int status, Object result) {
        if (status == 200 && result != null && result instanceof JSONObject) {
            HttpAuth.setToken((JSONObject) result);
        }
    }

    private static final String URI_OAUTH_REFRESH = "/oauth/access_token";

    private static final String KEY_GRANT_TYPE = "grant_type";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_CLIENT_SECRET = "client_secret";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    /**
     * The grant type value is the string "refresh_token", taken from the parameter key constant.
     */
    private static final String GRANT_TYPE = KEY_REFRESH_TOKEN;

}
