/*
 * Sends a PUT to /grant that changes an existing grant. Only grant_id is added unconditionally;
 * every other field is guarded by setIgnoreNext.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.UrlParams;

public class RequestGrantEdit extends HttpRequest {

    private static final String URI_GRANT_EDIT = "/grant";

    private static final String KEY_GRANT_ID = "grant_id";
    private static final String KEY_GRANT_MSG = "grant_msg";
    private static final String KEY_GRANT_START = "grant_start";
    private static final String KEY_GRANT_END = "grant_end";
    private static final String KEY_GRANT_TIMES = "grant_times";

    /**
     * 重设密码
     *
     * @param id        密码id
     * @param start     开始时间
     * @param end       结束时间
     * @param times     有效次数
     * @param message   留言
     */
    public RequestGrantEdit(int id, long start, long end, int times, String message) {
        // Guards differ per field: start and end are flagged when zero or negative, times only
        // when below -1 (so -1 and 0 are not flagged), and message when null.
        super("PUT", URI_GRANT_EDIT, new UrlParams(KEY_GRANT_ID, id)
                .setIgnoreNext(start <= 0)
                .addParam(KEY_GRANT_START, start)
                .setIgnoreNext(end <= 0)
                .addParam(KEY_GRANT_END, end)
                .setIgnoreNext(times < -1)
                .addParam(KEY_GRANT_TIMES, times)
                .setIgnoreNext(message == null)
                .addParam(KEY_GRANT_MSG, message));
    }

}
