/*
 * Builds a POST that uploads unlock records as a single unlock_logs parameter holding a JSON
 * array. Each record is a JSON object built from a key's lock id, the current time in seconds, the
 * key's data string, an optional grant id and fixed device and app details. New records are merged
 * with the set kept under "log" in KVData, so records whose earlier upload got no 200 are sent
 * again. A 200 reply to the callback removes that stored set.
 */
package com.velnotix.elocsdk.network.request;

import android.os.Build;

import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.data.Key;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.UrlParams;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestLockUploadLog extends HttpRequest implements HttpTask.Callback {

    /**
     * Device values are read once, when the class is initialised, and every record built
     * afterwards shares them.
     */
    private static final String DEVICE_NAME;
    private static final String DEVICE_ID;
    private static final String SYSTEM_VERSION;

    static {
        DEVICE_NAME = android.os.Build.MODEL;
        DEVICE_ID = android.os.Build.SERIAL;
        SYSTEM_VERSION = Build.VERSION.RELEASE;
    }

    public RequestLockUploadLog(Key key) {
        // Builds one fresh record from the key and hands it to the varargs constructor.
        this(generateLog(key));
    }

    public RequestLockUploadLog(String...jsonStrings) {
        // The array string is built before super runs, so writing the pending set to KVData
        // happens as soon as the request object is constructed.
        super("POST", URI_LOCK_UPLOAD_LOG, new UrlParams("unlock_logs", generateJsonArray(jsonStrings)));
    }

    private static String generateJsonArray(String...jsonStrings) {
        // A HashSet drops duplicate record strings, and its iteration order, not the order of the
        // arguments, decides the order of elements in the sent array.
        HashSet<String> set = new HashSet<>(Arrays.asList(jsonStrings));
        Set<String> stored = KVData.getStringSet("log", null);
        if (stored != null)
            set.addAll(stored);
        // once 100 or more logs are pending, only the new ones are kept in storage
        if (stored == null || stored.size() < 100)
            KVData.putAndApply("log", set);
        else
            KVData.putAndApply("log", new HashSet<>(Arrays.asList(jsonStrings)));
        StringBuilder send = new StringBuilder();
        boolean first = true;
        for (String s : set) {
            // Writes '[' before the first element and ',' before each later one, so records a and
            // b become [a,b].
            send.append(first ? '[' : ',').append(s);
            first = false;
        }
        return send.append(']').toString();
    }

    public static String generateLog(Key key) {
        // The unlock time is in whole seconds: 1700000000999 ms divided by 1000 gives 1700000000.
        return generateLog(key.getLock().getLockId(), System.currentTimeMillis() / 1000,
                key.getDataString(), key.getLock().getGrantId());
    }

    private static String generateLog(int lockId, long unlockTime, String unlockPassword, long grantId) {
        JSONObject object = new JSONObject();
        try {
            object.put(KEY_LOCK_ID, lockId);
            object.put(KEY_UNLOCK_AT, unlockTime);
            object.put(KEY_UNLOCK_PASSWORD, unlockPassword);
            // grant_id is written only when it is positive; with zero or a negative id the field
            // is left out.
            if (grantId > 0)
                object.put(KEY_GRANT_ID, grantId);
            object.put(KEY_PLATFORM, PLATFORM);
            object.put(KEY_DEVICE_NAME, DEVICE_NAME);
            object.put(KEY_DEVICE_ID, DEVICE_ID);
            object.put(KEY_SYSTEM_VERSION, SYSTEM_VERSION);
            object.put(KEY_APP_VERSION, APP_VERSION);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    @Override
    public void call(int type, int status, Object result) {
        // Only status 200 clears the stored set; any other status keeps it for the next upload to
        // merge.
        if (status == 200)
            KVData.removeAndApply("log");
    }

    private static final String URI_LOCK_UPLOAD_LOG = "/lock/unlock_logs";

    private static final String KEY_LOCK_ID = "lock_id";
    private static final String KEY_UNLOCK_AT = "unlock_at";
    private static final String KEY_UNLOCK_PASSWORD = "unlock_password";
    private static final String KEY_GRANT_ID = "grant_id";
    private static final String KEY_PLATFORM = "platform";
    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_SYSTEM_VERSION = "system_version";
    private static final String KEY_APP_VERSION = "app_version";
    private static final String KEY_UNLOCK_LOGS = "unlock_logs";

    private static final String PLATFORM = "android";
    private static final String APP_VERSION = "2.7.4";
}
