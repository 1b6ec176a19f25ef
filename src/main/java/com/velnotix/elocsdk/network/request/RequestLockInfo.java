/*
 * Looks up lock account info with a GET to /lock/account/info. The parameter list starts empty,
 * and qrcode and sn are each guarded by setIgnoreNext when null, so the request can be built from
 * either value.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.UrlParams;

public class RequestLockInfo extends HttpRequest {

    private static final String URI_LOCK_INFO = "/lock/account/info";

    private static final String KEY_LOCK_QRCODE = "qrcode";
    private static final String KEY_LOCK_SN = "sn";

    public RequestLockInfo(String qrMsg, String sn) {
        super("GET", URI_LOCK_INFO, new UrlParams()
                .setIgnoreNext(qrMsg == null)
                .addParam(KEY_LOCK_QRCODE, qrMsg)
                .setIgnoreNext(sn == null)
                .addParam(KEY_LOCK_SN, sn));
    }

}
