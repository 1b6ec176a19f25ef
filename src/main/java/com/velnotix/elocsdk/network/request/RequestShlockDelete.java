/*
 * Sends DELETE to /shlock. On status 200 the callback removes the stored sh_name, sh_password and
 * sh_add_time, then calls shlockUpdate on DataManager when one exists. Other statuses leave the
 * local values unchanged.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;

public class RequestShlockDelete extends HttpRequest implements HttpTask.Callback {

    public RequestShlockDelete() {
        super("DELETE", URI_SHLOCK_DELETE);
    }

    @Override
    public void call(int type, int status, Object result) {
        if (status == 200) {
            KVData.removeAndApply("sh_name");
            KVData.removeAndApply("sh_password");
            KVData.removeAndApply("sh_add_time");
            DataManager manager = DataManager.getInstance();
            if (manager != null) {
                manager.shlockUpdate();
            }
        }
    }

    public static final String URI_SHLOCK_DELETE = "/shlock";
}
