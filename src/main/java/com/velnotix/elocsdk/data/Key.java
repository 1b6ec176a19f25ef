/*
 * Carries the secret for one unlock: either bytes that SonicEngine plays, or a BLE key string. The
 * (lock, autoPlay) constructor starts a server request at once, and data stays null until setData
 * is called. setData then either plays the key or marks the engine as prepared. play hands the key
 * to the engine and deletes stored single-use keys from DataManager. Static helpers convert
 * between bytes and lowercase hex.
 */
package com.velnotix.elocsdk.data;

import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.request.RequestLockGetKey;
import com.velnotix.elocsdk.network.request.RequestLockGetKeyOffline;
import com.velnotix.elocsdk.network.request.RequestLockUploadLog;
import com.velnotix.elocsdk.sonic.SonicEngine;

public class Key
{
    public static final int RESULT_OK = 200;
    public static final int RESULT_FAIL = -4;
    public static final int REQUEST_KEY = 0x81;
    private static final char[] hexArray = "0123456789abcdef".toCharArray();

    private final int kid;
    private final Lock lock;
    private byte[] data;
    private long expire;
    /**
     * Volatile so that stop() called on one thread is seen by a later setData on another.
     */
    private volatile boolean autoPlay;

    private String bleKey;

    /**
     * kid 0 marks a key that DataManager does not store, so play never deletes it. Offline locks
     * use startParallel and the rest use start.
     */
    public Key(Lock lock, boolean autoPlay) {
        this.autoPlay = autoPlay;
        this.kid = 0;
        this.lock = lock;
        this.data = null;
        this.expire = 0;
        this.bleKey = null;

        if (lock.isOffline()) {
            new HttpTask(new RequestLockGetKeyOffline(this)).startParallel();
        } else {
            new HttpTask(new RequestLockGetKey(this)).start();
        }
    }

    /**
     * Builds a stored key. An expire of 0 means no expiry in isValid, and play deletes such a key
     * after one use.
     */
    public Key(int kid, Lock lock, byte[] data, long expire) {
        this.kid = kid;
        this.lock = lock;
        this.data = data;
        this.expire = expire;
        this.autoPlay = false;
        this.bleKey = null;
    }

    public Key(Lock lock, String bleKey) {
        this.kid = 0;
        this.lock = lock;
        this.data = null;
        this.expire = 0;
        this.autoPlay = false;
        this.bleKey = bleKey;
    }

    int getKid() {
        return kid;
    }

    public Lock getLock() {
        return lock;
    }

    /**
     * Prefers the BLE key; otherwise toHex(data) needs data to be set and throws
     * NullPointerException while it is still null.
     */
    public String getDataString() {
        return bleKey != null ? bleKey : toHex(data);
    }

    /**
     * With autoPlay the new data is played at once; otherwise the engine, if it exists, is only
     * told a key is ready.
     */
    public void setData(byte[] data) {
        this.data = data;

        if (autoPlay) {
            play();
        } else {
            SonicEngine engine = SonicEngine.getInstance();
            if (engine != null)
                engine.setStatus(SonicEngine.OnStateChangeListener.STATUS_PREPARED);
        }
    }

    public byte[] getData() {
        return data;
    }

    public boolean hasData() {
        return data != null;
    }

    /**
     * Does nothing if there is no engine. After playing, a stored key (kid > 0) without expiry is
     * deleted so it is used only once.
     */
    public void play() {
        SonicEngine engine = SonicEngine.getInstance();
        if (engine == null)
            return;
        engine.play(this);
        if (kid > 0 && expire == 0) {
            DataManager manager = DataManager.getInstance();
            if (manager != null) {
                manager.deleteKey(this);
            }
        }
    }

    /**
     * Only clears autoPlay, which affects a later setData; it does not stop a play that has
     * already started.
     */
    public void stop() {
        autoPlay = false;
    }

    /**
     * Sends the log request in parallel and also records it locally against the lock's id.
     */
    public void uploadLog() {
        new HttpTask(new RequestLockUploadLog(this)).startParallel();
        DataManager manager = DataManager.getInstance();
        if (manager != null) {
            manager.putLog(lock.getLockId());
        }
    }

    /**
     * Masking with 0xff keeps bytes of 0x80 and above from indexing with a negative value, so
     * {0x0A, (byte)0xFF} gives "0aff".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            int v = b & 0xff;
            builder.append(hexArray[v >>> 4]).append(hexArray[v & 0xf]);
        }
        return builder.toString();
    }

    /**
     * An odd length is padded with a '0' low digit, so "abc" gives n = 2 and the bytes 0xab and
     * 0xc0. A character that is neither a letter nor a digit makes toByte throw, and the method
     * then returns null.
     */
    public static byte[] toBytes(String hex) {
        int n = (hex.length() + 1) / 2;
        try {
            byte[] bytes = new byte[n];
            for (int i=0; i<n; ++i) {
                if (i * 2 + 1 < hex.length()) {
                    bytes[i] = toByte(hex.charAt(i * 2), hex.charAt(i * 2 + 1));
                } else {
                    bytes[i] = toByte(hex.charAt(i * 2), '0');
                }
            }
            return bytes;
        } catch (IllegalArgumentException ignored) {}
        return null;
    }

    /**
     * Builds the high digit, shifts it four bits left, then ORs in the low digit; "1f" gives 0x1f.
     * Any other character throws IllegalArgumentException.
     */
    private static byte toByte(char h, char l) {
        byte value = 0;
        if ('0' <= h && h <= '9') {
            value |= (byte) (h - '0');
        } else if ('a' <= h && h <= 'z') {
            value |= (byte) (h - 'a' + 10);
        } else if ('A' <= h && h <= 'Z') {
            value |= (byte) (h - 'A' + 10);
        } else {
            throw new IllegalArgumentException("The param high is not supported.");
        }
        value <<= 4;
        if ('0' <= l && l <= '9') {
            value |= (byte) (l - '0');
        } else if ('a' <= l && l <= 'z') {
            value |= (byte) (l - 'a' + 10);
        } else if ('A' <= l && l <= 'Z') {
            value |= (byte) (l - 'A' + 10);
        } else {
            throw new IllegalArgumentException("The param low is not supported.");
        }

        return value;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    public long getExpire() {
        return expire;
    }

    /**
     * expire is in epoch seconds, so the current milliseconds are divided by 1000. A key stays
     * valid through its expiry second, and 0 means it never expires.
     */
    public boolean isValid() {
        return expire == 0 || expire >= (System.currentTimeMillis() / 1000);
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }
}
