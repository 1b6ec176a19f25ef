/*
 * Fetches the grant list with a GET to /grant. On a 200 response whose payload is a JSONArray, it
 * hands that array to DataManager.updateGrants.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 获取密码信息
 */

public class RequestGrantGet extends HttpRequest implements HttpTask.Callback {

    private static final String URI_GRANT_GET = "/grant";

    public RequestGrantGet(){
        super("GET", URI_GRANT_GET);
    }

    @Override
    public void call(int invokeType, int errorCode, Object data) {
        // Non-200 codes, a missing DataManager or a non-array payload leave local grants
        // untouched. A JSONException from updateGrants is only printed.
        if (errorCode == 200) {
            DataManager dm = DataManager.getInstance();
            if (dm != null && data instanceof JSONArray) {
                try {
                    dm.updateGrants((JSONArray) data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
