/*
 * Posts scanned QR code data as qrcode_data. A 200 reply to its callback removes the
 * "next_update_key_time" entry from KVData, and other statuses leave it in place.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.UrlParams;

public class RequestQRCode extends HttpRequest implements HttpTask.Callback {

    public RequestQRCode(String qrcode) {
        super("POST", URI_QRCODE, new UrlParams(KEY_QRCODE, qrcode));
    }

    @Override
    public void call(int type, int status, Object result) {
        if (status == 200) {
            KVData.removeAndApply("next_update_key_time");
        }
    }

    private static final String URI_QRCODE = "/qrcode/data";
    private static final String KEY_QRCODE = "qrcode_data";
}
