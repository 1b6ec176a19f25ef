/*
 * Sends a GET to /user. A 200 reply marks the SDK online through setOnline(true), and other
 * statuses change nothing.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.ElocSDK;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;

public class RequestUserInfo extends HttpRequest implements HttpTask.Callback {

    public RequestUserInfo() {
        super("GET", URI_USER_INFO);
    }

    @Override
    public void call(int type, int status, Object result) {
        if (status == 200) {
            ElocSDK.INSTANCE.setOnline(true);
        }
    }

    private static final String URI_USER_INFO = "/user";
}
