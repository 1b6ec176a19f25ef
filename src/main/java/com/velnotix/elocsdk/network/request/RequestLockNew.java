/*
 * Registers a new lock with a POST to /lock carrying its serial number and name. On a 200
 * response, it starts RequestLockGet in parallel, which refreshes the local lock list and then
 * fetches shared locks.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.UrlParams;

public class RequestLockNew extends HttpRequest implements HttpTask.Callback {

    private static final String URI_LOCK_NEW = "/lock";

    private static final String KEY_LOCK_SN = "sn";
    private static final String KEY_LOCK_NAME = "name";

    public RequestLockNew(String name, String sn) {
        super("POST", URI_LOCK_NEW, new UrlParams(KEY_LOCK_SN, sn)
                .addParam(KEY_LOCK_NAME, name));
    }

    @Override
    public void call(int invokeType, int errorCode, Object data) {
        if (errorCode == 200) {
            new HttpTask(new RequestLockGet()).startParallel();
        }
    }

}
