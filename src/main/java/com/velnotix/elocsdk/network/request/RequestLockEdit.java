/*
 * Renames a lock with a PUT to /lock; the deprecated form also sends a new password.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.UrlParams;

public class RequestLockEdit extends HttpRequest {

    private static final String URI_LOCK_EDIT = "/lock";

    private static final String KEY_LOCK_ID = "lock_id";
    private static final String KEY_LOCK_NAME = "lock_name";
    private static final String KEY_LOCK_PASSWORD = "lock_password";

    /**
     * 重设锁名称
     *
     * @param id   锁id
     * @param name 锁名称
     */
    public RequestLockEdit(int id, String name) {
        // Neither name nor password is guarded by setIgnoreNext, so both are added as given, even
        // when null.
        super("PUT", URI_LOCK_EDIT, new UrlParams(KEY_LOCK_ID, id)
                .addParam(KEY_LOCK_NAME, name));
    }

    /**
     * 重设锁名称和密码
     *
     * @param id       锁id
     * @param name     锁名称
     * @param password 锁密码
     */
    @Deprecated
    public RequestLockEdit(int id, String name, String password) {
        super("PUT", URI_LOCK_EDIT, new UrlParams(KEY_LOCK_ID, id)
                .addParam(KEY_LOCK_NAME, name)
                .addParam(KEY_LOCK_PASSWORD, password));
    }

}
