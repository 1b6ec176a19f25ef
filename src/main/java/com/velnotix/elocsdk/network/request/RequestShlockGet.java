/*
 * Reads the same /shlock resource by GET. It copies the first array element's name, password and
 * add_time into KVData under sh_name, sh_password and sh_add_time, then calls shlockUpdate on
 * DataManager when one exists.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestShlockGet extends HttpRequest implements HttpTask.Callback {

    public RequestShlockGet() {
        super("GET", URI_SHLOCK_GET);
    }

    @Override
    public void call(int type, int status, Object result) {
        if (status == 200 && result instanceof JSONArray) {
            try {
                // Only element 0 is read and later elements are ignored. An empty array or a
                // non-object element throws, the exception is swallowed and the stored values stay
                // untouched.
                JSONObject object = (JSONObject) ((JSONArray) result).get(0);
                // optString gives an empty string for a missing field, so an absent field
                // overwrites the stored value with "".
                String name = object.optString("name");
                String password = object.optString("password");
                String time = object.optString("add_time");
                KVData.putAndApply("sh_name", name);
                KVData.putAndApply("sh_password", password);
                KVData.putAndApply("sh_add_time", time);
                DataManager manager = DataManager.getInstance();
                if (manager != null) {
                    manager.shlockUpdate();
                }
            } catch (Exception ignored) { }
        }
    }

    public static final String URI_SHLOCK_GET = "/shlock";
}
