/*
 * Downloads a batch of online keys for one lock from /lock/password/<lockId>/<amount>. When built
 * from a Key, it reports network status to SonicEngine before connecting, puts the first returned
 * password into that Key, and stores the rest as spare keys for the lock through
 * DataManager.putKeys. Built from a Lock alone, every returned password becomes a spare key.
 * Failures of requests built from a Key report the error code to SonicEngine.
 */
package com.velnotix.elocsdk.network.request;

import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.data.Key;
import com.velnotix.elocsdk.data.Lock;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.sonic.SonicEngine;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class RequestLockGetKey extends HttpRequest implements HttpTask.Callback {

    private static final String URI_LOCK_GET_KEY = "/lock/password/%d/%d";

    private static final String PARAM_PASSWORD_STR = "password_str";

    private final Lock lock;

    private Key key;

    private final int amount;

    /**
     * A grant lock asks for 1 key and other locks for 11; the first fills this key and the rest
     * become spares. The key field is assigned after the chained call because the three-argument
     * constructor sets it to null.
     */
    public RequestLockGetKey(Key key) {
        this(key.getLock(), key.getLock().isGrant() ? 1 : 11);
        this.key = key;
    }

    public RequestLockGetKey(Lock lock) {
        this(lock, 10);
    }

    public RequestLockGetKey(Lock lock, int amount) {
        super("GET", String.format(Locale.US, URI_LOCK_GET_KEY, lock.getLockId(), amount));
        this.lock = lock;
        this.amount = amount;

        this.key = null;
    }

    @Override
    public int connect() throws IOException {
        if (this.key != null) {
            SonicEngine.getInstance().setStatus(SonicEngine.OnStateChangeListener.STATUS_NETWORK);
        }
        return super.connect();
    }

    @Override
    public void call(int invokeType, int errorCode, Object data) {
        if (errorCode == 200) {
            try {
                DataManager dm = DataManager.getInstance();
                if (dm != null) {
                    JSONArray array = (JSONArray) data;
                    // 将key数组中的第一个关联到此Key(有一个即在在线状态下正确获取到key)
                    int offset = 0;
                    if (key != null) {
                        byte[] keyData = Key.toBytes(array.getJSONObject(0).getString(PARAM_PASSWORD_STR));
                        key.setData(keyData);
                    }
                    // offset counts the entries taken by the key. A key for a non-grant lock gives
                    // amount 11 and offset 1, storing entries 1 to 10. A grant lock gives 1 and 1,
                    // storing none. A Lock-only request gives 10 and 0, storing all ten.
                    offset = key == null ? 0 : 1;
                    // 更新其余key(额外key)
                    if (amount > offset) {
                        // If the array has fewer entries than amount, getJSONObject throws before
                        // putKeys runs. No spare keys are then stored, though the key may already
                        // hold its data.
                        byte[][] keyData = new byte[amount - offset][];
                        for (int i = offset; i < amount; i++) {
                            keyData[i - offset] = Key.toBytes(array.getJSONObject(i).getString(PARAM_PASSWORD_STR));
                        }
                        dm.putKeys(lock, keyData);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Only requests built from a Key report failures to SonicEngine; failed spare-key
            // fetches report nothing.
            if (key != null) {
                SonicEngine engine = SonicEngine.getInstance();
                if (engine != null) {
                    engine.setDetail(errorCode);
                    engine.setStatus(SonicEngine.OnStateChangeListener.STATUS_ERROR_KEY);
                }
            }
        }
    }

}
