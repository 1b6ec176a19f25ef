/*
 * Deletes a grant on the server by id. Once the server answers 200, it removes the same grant from
 * the local store through DataManager. The id is kept in a field because the callback needs it
 * after the request completes.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.UrlParams;

public class RequestGrantDelete extends HttpRequest implements HttpTask.Callback {

    private final long id;

    private static final String URI_GRANT_DELETE = "/grant";

    private static final String KEY_GRANT_ID = "grant_id";

    public RequestGrantDelete(long id) {
        super("DELETE", URI_GRANT_DELETE, new UrlParams(KEY_GRANT_ID, id));
        this.id = id;
    }

    @Override
    public void call(int invokeType, int errorCode, Object data) {
        if (errorCode == 200) {
            DataManager dm = DataManager.getInstance();
            if (dm != null) {
                dm.deleteGrantById(id);
            }
        }
    }

}
