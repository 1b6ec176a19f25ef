/*
 * Fetches locks with a GET to /lock and hands a JSONArray payload to DataManager.updateLocks. On
 * any 200 response it then starts RequestShlockGet in parallel.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 获取锁信息
 */
public class RequestLockGet extends HttpRequest implements HttpTask.Callback {

    private static final String URI_LOCK_GET = "/lock";

    public RequestLockGet() {
        super("GET", URI_LOCK_GET);
    }

    @Override
    public void call(int invokeType, int errorCode, Object data) {
        // The follow-up request runs whenever the code is 200, even if the payload was not an
        // array, no DataManager exists or updateLocks threw. A JSONException is dropped silently.
        if (errorCode == 200) {
            DataManager dm = DataManager.getInstance();
            if (dm != null && data instanceof JSONArray) {
                try {
                    dm.updateLocks((JSONArray) data);
                } catch (JSONException e) {
                    // nothing
                }
            }

            // 获取共享锁
            new HttpTask(new RequestShlockGet()).startParallel();
        }
    }

}
