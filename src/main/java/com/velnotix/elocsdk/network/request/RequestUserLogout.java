/*
 * Sends DELETE to /user/session. The callback clears the token with HttpAuth.setToken(null) and
 * deletes all DataManager data.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.network.HttpAuth;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;

public class RequestUserLogout extends HttpRequest implements HttpTask.Callback {

    public RequestUserLogout() {
        super("DELETE", URI_USER_LOGOUT);
    }

    @Override
    public void call(int type, int status, Object result) {
        // There is no status check, so local state is cleared whatever status the server returns.
        HttpAuth.setToken(null);
        DataManager manager = DataManager.getInstance();
        if (manager != null) {
            manager.deleteAll();
        }
    }

    private static final String URI_USER_LOGOUT = "/user/session";

}
