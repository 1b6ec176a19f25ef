/*
 * Fetches admin card data for one lock with a GET that carries the lock id as "lid". On status 200
 * with a JSONObject body, the "data" string is wrapped in a Key for that lock and played through
 * SonicEngine. Any other status is passed to SonicEngine as an error-key state, with the status as
 * detail. lockId is kept so the callback can look up the lock.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.data.Key;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.UrlParams;
import com.velnotix.elocsdk.sonic.SonicEngine;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestResetAdminCard extends HttpRequest implements HttpTask.Callback {

    public RequestResetAdminCard(int lockId) {
        super("GET", URI_RESET_ADMIN_CARD, new UrlParams("lid", lockId));
        this.lockId = lockId;
    }

    @Override
    public void call(int type, int status, Object result) {
        if (status == 200) {
            if (result instanceof JSONObject) {
                try {
                    String dataString = ((JSONObject) result).getString("data");
                    SonicEngine sonic = SonicEngine.getInstance();
                    DataManager manager = DataManager.getInstance();
                    // If either singleton is missing, the fetched data is dropped without notice,
                    // as is a body with no "data" string.
                    if (sonic != null && manager != null) {
                        Key key = new Key(0, manager.getLockById(lockId), Key.toBytes(dataString), 0L);
                        sonic.play(key);
                    }
                } catch (JSONException ignored) { }
            }
        } else {
            SonicEngine sonic = SonicEngine.getInstance();
            if (sonic != null) {
                // The detail carries the HTTP status code and is set before the error status.
                sonic.setDetail(status);
                sonic.setStatus(SonicEngine.OnStateChangeListener.STATUS_ERROR_KEY);
            }
        }
    }

    private int lockId;

    private static final String URI_RESET_ADMIN_CARD = "/sklxs/set/admin/card/data";
}
