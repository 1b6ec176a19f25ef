/*
 * Creates a grant on a lock with a POST to /grant. Three constructors build the parameters. The
 * deprecated one forwards with a null zone. The six-argument one sends lock id, optional zone,
 * username, start, end and message. The nine-argument one also sends a daily period start and end
 * and a weekday string, which getWeekDataString can build from seven flags.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.UrlParams;

public class RequestGrantNew extends HttpRequest {

    private static final String URI_GRANT_NEW = "/grant";

    private static final String KEY_LOCK_ID = "lock_id";
    private static final String KEY_ZONE = "zone";
    private static final String KEY_GRANT_USERNAME = "grant_username";
    private static final String KEY_GRANT_MSG = "grant_msg";
    private static final String KEY_GRANT_START = "grant_start";
    private static final String KEY_GRANT_END = "grant_end";
    private static final String KEY_FILTER_WEEK = "grant_weeks";
    private static final String KEY_FILTER_START = "grant_period_start";
    private static final String KEY_FILTER_END = "grant_period_end";

    /**
     * 增加用户
     *
     * @param id       锁id
     * @param username 用户名
     * @param start    开始时间
     * @param end      结束时间
     * @param message  留言
     */
    @Deprecated
    public RequestGrantNew(int id, String username, long start, long end, String message) {
        // Passing null as zone makes the zone parameter flagged by setIgnoreNext, so this form
        // differs from the six-argument one only in that.
        this(id, null, username, start, end, message);
    }

    public RequestGrantNew(int id, String zone, String username, long start, long end, String message) {
        super("POST", URI_GRANT_NEW, new UrlParams(KEY_LOCK_ID, id)
                .setIgnoreNext(zone == null)
                .addParam(KEY_ZONE, zone)
                .addParam(KEY_GRANT_USERNAME, username)
                .addParam(KEY_GRANT_START, start)
                .addParam(KEY_GRANT_END, end)
                .addParam(KEY_GRANT_MSG, message));
    }

    /**
     * 增加用户
     *
     * @param id 锁id
     * @param username 用户名
     * @param start 开始时间
     * @param end 结束时间
     * @param message 留言
     * @param week 星期
     * @param periodStart 每天开始时间
     * @param periodEnd  每天结束时间
     */

    public RequestGrantNew(int id, String zone, String username, long start, long end, String message, String week, String periodStart, String periodEnd) {
        // Only zone is guarded. Username, message, period start and end, and week are added as
        // given, even when null.
        super("POST", URI_GRANT_NEW, new UrlParams(KEY_LOCK_ID, id)
                .setIgnoreNext(zone == null)
                .addParam(KEY_ZONE, zone)
                .addParam(KEY_GRANT_USERNAME, username)
                .addParam(KEY_GRANT_START, start)
                .addParam(KEY_GRANT_END, end)
                .addParam(KEY_GRANT_MSG, message)
                .addParam(KEY_FILTER_START, periodStart)
                .addParam(KEY_FILTER_END, periodEnd)
                .addParam(KEY_FILTER_WEEK, week));
    }



    /**
     * Collects the indices of set flags among the first seven entries, comma-separated in
     * ascending order. Flags true,false,true,false,false,false,true give "0,2,6", and no set flag
     * gives an empty string. Entries past index 6 are ignored, and an array shorter than seven
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String getWeekDataString(boolean[] weeks) {
        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        for (int i = 0; i < 7; i++) {
            if (weeks[i]) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    builder.append(',');
                }
                builder.append(i);
            }
        }
        return builder.toString();
    }

}
