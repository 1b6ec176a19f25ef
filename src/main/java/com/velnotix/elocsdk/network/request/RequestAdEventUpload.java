/*
 * Uploads stored ad events and clears the uploaded ones locally. The constructor turns an Event
 * array into a JSON array string and sends it as the single event_logs parameter of a POST. When
 * the HttpTask running it calls back with code 200 and a JSONArray of event ids, each id is
 * deleted through DataManager. Event holds one show or click record and adds fixed device and app
 * fields when it is serialized.
 */
package com.velnotix.elocsdk.network.request;

import android.os.Build;
import android.util.Base64;

import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.UrlParams;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传广告事件
 *
 */
public class RequestAdEventUpload extends HttpRequest implements HttpTask.Callback {

    public static final String URI_AD_EVENT_UPLOAD = "/lock-advertisement/event";

    /**
     * Shared by every call to Event.generateId.
     */
    public static final Random random = new Random();

    public static final String PARAM_EVENT_LOGS = "event_logs";

    public RequestAdEventUpload(Event[] events) {
        super("POST", URI_AD_EVENT_UPLOAD, new UrlParams(PARAM_EVENT_LOGS, generateBody(events)));
    }

    /**
     * Serializes each event in order. An event whose toJsonObject throws is left out instead of
     * failing the whole upload, and an empty array yields "[]".
     */
    private static String generateBody(Event[] events) {
        JSONArray array = new JSONArray();
        for (Event item : events) {
            try {
                array.put(item.toJsonObject());
            } catch (JSONException e) {
                // nothing
            }
        }
        return array.toString();
    }

    /**
     * 上传成功后删除数据
     *
     * @param invokeType 调用类型
     * @param errorCode  错误码
     * @param data       {@link JSONArray} 一个在上传时成功的事件ID数组
     */
    @Override
    public void call(int invokeType, int errorCode, Object data) {
        // Any other code, or a payload that isn't a JSONArray, leaves all events stored.
        if (errorCode == 200 && data instanceof JSONArray) {
            DataManager dm = DataManager.getInstance();
            if (dm != null) {
                try {
                    // Ids are deleted one by one. If getString throws partway, ids already deleted
                    // stay deleted and the rest remain stored.
                    for (int i = 0; i < ((JSONArray) data).length(); i++) {
                        dm.deleteAdEvent(((JSONArray) data).getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static class Event {

        public static final String EVENT_SHOW = "show";

        public static final String EVENT_CLICK = "click";

        private static final String KEY_EVENT_ID = "event_id";
        private static final String KEY_AD_ID = "aid";
        private static final String KEY_LOCK_ID = "lock_id";
        private static final String KEY_PLATFORM = "platform";
        private static final String KEY_DEVICE_NAME = "device_name";
        private static final String KEY_DEVICE_ID = "device_id";
        private static final String KEY_SYSTEM_VERSION = "system_version";
        private static final String KEY_APP_VERSION = "app_version";
        private static final String KEY_EVENT_DATETIME = "event_datetime";
        private static final String KEY_EVENT_TYPE = "event";

        /**
         * These device fields are read from Build once, when Event is first loaded, and are the
         * same in every serialized event.
         */
        private static final String PLATFORM = "android";
        private static final String DEVICE_NAME = android.os.Build.MODEL;
        private static final String DEVICE_ID = Build.SERIAL;
        private static final String SYSTEM_VERSION = android.os.Build.VERSION.RELEASE;
        private static final String APP_VERSION = "2.7.4";

        private String eventId;
        private long adId;
        private long lockId;
        private long time;
        private String type;

        public Event(String id, long adId, long lockId, long time, String type) {
            this.eventId = id;
            this.adId = adId;
            this.lockId = lockId;
            this.time = time;
            this.type = type;
        }

        /**
         * 24 random bytes encode to exactly 32 Base64 characters with no padding, and DEFAULT mode
         * appends a newline. Taking the first 30 characters gives a 30-character id without that
         * newline. The id may contain '+' and '/'.
         */
        public static String generateId() {
            byte[] bytes = new byte[24];
            random.nextBytes(bytes);
            return Base64.encodeToString(bytes, Base64.DEFAULT).substring(0, 30);
        }

        /**
         * Builds the object the server receives for one event: per-event fields come from the
         * constructor and the rest from the class constants.
         */
        public JSONObject toJsonObject() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(KEY_EVENT_ID, eventId);
            json.put(KEY_AD_ID, adId);
            json.put(KEY_LOCK_ID, lockId);
            json.put(KEY_PLATFORM, PLATFORM);
            json.put(KEY_DEVICE_NAME, DEVICE_NAME);
            json.put(KEY_DEVICE_ID, DEVICE_ID);
            json.put(KEY_SYSTEM_VERSION, SYSTEM_VERSION);
            json.put(KEY_APP_VERSION, APP_VERSION);
            json.put(KEY_EVENT_DATETIME, time);
            json.put(KEY_EVENT_TYPE, type);
            return json;
        }
    }

}
