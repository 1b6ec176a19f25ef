/*
 * Fetches splash-screen ads and caches them through DataManager. Built without locks, it targets
 * the default-ad endpoint; built with locks, it asks for the ads of those lock ids. After a
 * successful default fetch, the callback reads all locks from DataManager and starts a per-lock
 * request in parallel, so a default request chains into a second fetch whenever locks are
 * available.
 */
package com.velnotix.elocsdk.network.request;

import android.content.Context;

import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.data.Lock;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;

import org.json.JSONArray;

/**
 * 获取开屏广告
 */
public class RequestAdGet extends HttpRequest implements HttpTask.Callback {

    public static final long CACHE_DURATION_MS = 31L * 24 * 60 * 60;

    private static final String URI_AD = "/lock-advertisement/info/";

    private static final String URI_AD_DEFAULT = "/lock-advertisement/default-info";

    private final Context context;
    private final boolean isDefault;

    public RequestAdGet(Context context) {
        this(context, null);
    }

    /**
     * A null locks array both picks the default endpoint and sets isDefault. The callback passes
     * that flag to putAd and uses it to decide whether to chain the per-lock request.
     */
    public RequestAdGet(Context context, Lock[] locks) {
        super("GET", locks == null ? URI_AD_DEFAULT : generateURI(locks));
        this.context = context;
        this.isDefault = locks == null;
    }

    private static Lock[] getAllLocks() {
        DataManager dm = DataManager.getInstance();
        return dm != null ? dm.getLocks() : null;
    }

    /**
     * Joins lock ids with commas after the base path: locks with ids 3 and 7 give
     * "/lock-advertisement/info/3,7", and an empty array gives the base path alone. Returns null
     * when no DataManager instance exists.
     */
    private static String generateURI(Lock[] locks) {
        StringBuilder builder = new StringBuilder(URI_AD);
        DataManager dm = DataManager.getInstance();
        if (dm == null || locks == null) {
            return null;
        }
        boolean isFirst = true;
        for (Lock lock : locks) {
            if (isFirst) {
                isFirst = false;
            } else {
                builder.append(',');
            }
            builder.append(lock.getLockId());
        }
        return builder.toString();
    }

    /**
     * 获取广告成功后，缓存数据；获取默认广告后，再获取所有锁的广告
     *
     * @param invokeType 调用类型
     * @param errorCode  错误码
     * @param data       {@link JSONArray} 所有广告数据的数组
     */
    @Override
    public void call(int invokeType, int errorCode, Object data) {
        // A non-200 code or a non-array payload stores nothing and starts no follow-up request.
        if (errorCode == 200 && data instanceof JSONArray) {
            DataManager dm = DataManager.getInstance();
            if (dm != null) {
                dm.putAd(context, (JSONArray) data, isDefault);
            }

            // 获取所有锁的广告. Without a DataManager there are no locks to ask for, and null
            // would select the default endpoint again.
            if (this.isDefault) {
                Lock[] locks = getAllLocks();
                if (locks != null) {
                    new HttpTask(new RequestAdGet(this.context, locks)).startParallel();
                }
            }
        }
    }

    /**
     * Immutable ad summary holding an id, an image string and a version number.
     */
    public static class SimpleAd {

        public final long id;
        public final String img;
        public final int version;

        public SimpleAd(long id, String img, int version) {
            this.id = id;
            this.img = img;
            this.version = version;
        }
    }

    /**
     * Immutable ad to display, tied to a lock id, with image and url strings.
     */
    public static class ShowAd {

        public final long id;
        public final int lockId;
        public final String img;
        public final String url;

        public ShowAd(long id, int lockId, String img, String url) {
            this.id = id;
            this.lockId = lockId;
            this.img = img;
            this.url = url;
        }
    }

}
