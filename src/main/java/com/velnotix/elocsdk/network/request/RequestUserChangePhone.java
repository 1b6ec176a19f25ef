/*
 * PUTs a new phone number together with its code. On status 200 the callback stores the new number
 * under "username" in KVData, the same key that login writes.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.UrlParams;

public class RequestUserChangePhone extends HttpRequest implements HttpTask.Callback {

    public RequestUserChangePhone(String newPhone, String code) {
        super("PUT", URI_USER_CHANGE_PHONE, new UrlParams("phone", newPhone)
                .addParam("code", code));
        this.newPhone = newPhone;
    }

    @Override
    public void call(int type, int status, Object result) {
        if (status == 200) {
            KVData.putAndApply("username", newPhone);
        }
    }

    private final String newPhone;

    public static final String URI_USER_CHANGE_PHONE = "/user/phone/number";
}
