/*
 * Keeps the OAuth header for every request: the header value is cached in memory and stored in
 * KVData with the refresh token and timing, and is refreshed once two thirds of its lifetime has
 * passed. HttpRequest.connect calls auth, which may call freshToken before adding the header.
 * freshToken passes the RequestOauthFresh reply to setToken, which stores the new token or, given
 * null, clears all of it.
 */
package com.velnotix.elocsdk.network;

import android.content.SharedPreferences;

import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.network.request.RequestOauthFresh;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpAuth {
    private static final String AUTHORIZATION = "Authorization";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_TOKEN_TYPE = "token_type";
    private static final String KEY_EXPIRES_IN = "expires_in";
    /**
     * Full header value, token type and token joined by a space; null when logged out or not yet
     * loaded.
     */
    private static volatile String defaultAuth = null;
    /**
     * Epoch seconds after which the token is refreshed; 0 makes the next check reload it from
     * storage.
     */
    private static volatile long refreshTime = 0;
    // The thread sending the refresh request, which goes without the token it replaces.
    private static volatile Thread refreshing = null;

    public static String getDefaultAuth() {
        if (defaultAuth == null) {
            defaultAuth = KVData.getString(KEY_ACCESS_TOKEN, null);
        }
        return defaultAuth;
    }

    public static void auth(HttpURLConnection conn) {
        // Without this, the refresh request's own connect would see the same overdue refreshTime
        // and enter freshToken again on this thread, whose lock is reentrant.
        if (refreshing == Thread.currentThread()) return;
        if (getDefaultAuth() != null) {
            checkTokenTime();
            conn.setRequestProperty(AUTHORIZATION, getDefaultAuth());
        }
    }

    private static void checkTokenTime() {
        if (refreshTime == 0) {
            // Example: token_time 1000 and expire_in 3600 give 1000 + 2400 = 3400. With nothing
            // stored the sum is 0, so no refresh starts.
            refreshTime = KVData.getLong("token_time", 0) + KVData.getLong("expire_in", 0) * 2 / 3;
        }
        if (refreshTime > 0 && refreshTime < System.currentTimeMillis() / 1000) {
            try {
                freshToken();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void setToken(JSONObject obj) {
        if (obj == null) {
            SharedPreferences.Editor e = KVData.getEditor();
            e.remove(KEY_ACCESS_TOKEN);
            e.remove(KEY_REFRESH_TOKEN);
            e.remove("expire_in");
            e.remove("token_time");
            e.apply();
            defaultAuth = null;
            refreshTime = 0;
        } else {
            try {
                String accessToken = obj.getString(KEY_ACCESS_TOKEN);
                String tokenType = obj.getString(KEY_TOKEN_TYPE);
                String refreshToken = obj.getString(KEY_REFRESH_TOKEN);
                long expiresIn = obj.getLong(KEY_EXPIRES_IN);
                long now = System.currentTimeMillis() / 1000;

                defaultAuth = String.format(Locale.US, "%s %s", tokenType, accessToken);
                refreshTime = now + 2 * expiresIn / 3;
                SharedPreferences.Editor e = KVData.getEditor();
                // access_token holds the whole header value, so getDefaultAuth returns it
                // unchanged.
                e.putString(KEY_ACCESS_TOKEN, defaultAuth);
                e.putString(KEY_REFRESH_TOKEN, refreshToken);
                e.putLong("expire_in", expiresIn);
                e.putLong("token_time", now);
                e.apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized, so refreshes run one at a time. Returns null without a stored refresh token;
     * any non-200 reply clears the stored token.
     */
    public static synchronized RequestOauthFresh freshToken() throws IOException {
        refreshing = Thread.currentThread();
        try {
            String refreshToken = KVData.getString(KEY_REFRESH_TOKEN, null);
            if (refreshToken == null)
                return null;
            RequestOauthFresh request = new RequestOauthFresh(refreshToken);
            if (request.connect() == 200) {
                setToken((JSONObject) request.getResponseData());
            } else {
                setToken(null);
            }
            return request;
        } finally {
            refreshing = null;
        }
    }
}
