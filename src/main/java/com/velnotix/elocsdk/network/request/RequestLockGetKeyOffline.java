/*
 * Fetches one offline key for a lock from /lock/offline-password/<lockId>/<timeout>. It writes the
 * returned password and expiry into the given Key and stores it through DataManager.putOfflineKey.
 * On a non-200 response, an auto-play key reports the error code to SonicEngine.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.data.Key;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.sonic.SonicEngine;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestLockGetKeyOffline extends HttpRequest implements HttpTask.Callback {

    private static final String URL_LOCK_GET_KEY_OFFLINE = "/lock/offline-password/%d/%d";

    private static final String PARAM_PASSWORD_STR = "password_str";
    private static final String PARAM_EXPIRES_IN = "expires_in";

    private final Key key;

    public RequestLockGetKeyOffline(Key key, long timeout) {
        super("GET", String.format(Locale.US, URL_LOCK_GET_KEY_OFFLINE, key.getLock().getLockId(), timeout));
        this.key = key;
    }

    public RequestLockGetKeyOffline(Key key) {
        // The default timeout is the current Unix time in seconds plus 604800, which is seven
        // days: at 1,000,000 s it asks for 1,604,800.
        this(key, System.currentTimeMillis() / 1000 + 604800L);
    }

    @Override
    public void call(int invokeType, int errorCode, Object data) {
        // A missing password_str or expires_in throws, and the exception is dropped silently. If
        // only expires_in is missing, the key already holds the new data but is not stored.
        if (errorCode == 200) {
            try {
                DataManager dm = DataManager.getInstance();
                if (dm != null) {
                    JSONObject object = (JSONObject) data;
                    byte[] keyData = Key.toBytes(object.getString(PARAM_PASSWORD_STR));
                    key.setData(keyData);
                    key.setExpire(object.getLong(PARAM_EXPIRES_IN));
                    dm.putOfflineKey(key);
                }
            } catch (JSONException e) {
                // nothing
            }
        } else {
            if (key.isAutoPlay()) {
                SonicEngine engine = SonicEngine.getInstance();
                if (engine != null) {
                    engine.setDetail(errorCode);
                    engine.setStatus(SonicEngine.OnStateChangeListener.STATUS_ERROR_KEY);
                }
            }
        }
    }

}
