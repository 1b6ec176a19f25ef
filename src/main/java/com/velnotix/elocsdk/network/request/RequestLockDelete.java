/*
 * Removes a lock through a DELETE request. On a 200 response, it deletes the lock from the local
 * store using the lock id kept in a field.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.UrlParams;

public class RequestLockDelete extends HttpRequest implements HttpTask.Callback {

    private final int lockId;

    private static final String URI_LOCK_DELETE = "/lock";
    private static final String URI_GRANT_DELETE = "/grant";

    private static final String KEY_LOCK_ID = "lock_id";
    private static final String KEY_GRANT_ID = "grant_id";

    public RequestLockDelete(int id) {
        super("DELETE", URI_LOCK_DELETE, new UrlParams(KEY_LOCK_ID, id));
        lockId = id;
    }

    /**
     * A grantId of 0 sends the same request as the one-argument constructor. Any other value sends
     * DELETE /grant with grant_id instead, so (5, 12) targets grant 12. The local removal in call
     * still uses the lock id in both cases.
     */
    public RequestLockDelete(int id, long grantId) {
        super("DELETE", grantId == 0 ? URI_LOCK_DELETE : URI_GRANT_DELETE,
                grantId == 0 ? new UrlParams(KEY_LOCK_ID, id) : new UrlParams(KEY_GRANT_ID, grantId));
        lockId = id;
    }

    @Override
    public void call(int invokeType, int errorCode, Object data) {
        if (errorCode == 200) {
            DataManager dm = DataManager.getInstance();
            if (dm != null) {
                dm.deleteLockById(lockId);
            }
        }
    }

}
