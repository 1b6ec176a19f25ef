/*
 * Ties one play thread and one record thread into a single engine, held process-wide through a
 * weak reference so the worker threads can reach it through getInstance(). Callers use onResume()
 * to open the audio devices, play(Key) to emit a key while listening for the reply pattern, stop()
 * to end both, and onPause() to stop and free the devices. Status codes go to one optional
 * listener.
 */
package com.velnotix.elocsdk.sonic;

import android.content.Context;

import com.velnotix.elocsdk.data.Key;
import com.velnotix.elocsdk.data.Lock;

import java.lang.ref.WeakReference;

public class SonicEngine {
    /**
     * Held weakly, so the engine can be collected once callers drop it; finalize() then releases
     * both threads, and getInstance() returns null.
     */
    private static WeakReference<SonicEngine> engineReference = null;
    private int detail;
    private OnStateChangeListener listener;
    private Key key = null;
    private Lock lock = null;
    private boolean playing = false;
    private PlayThread playThread = null;
    private RecordThread recordThread = null;

    public interface OnStateChangeListener {
        public static final int STATUS_ERROR_KEY = -1;
        public static final int STATUS_ERROR_RECORD = -2;
        public static final int STATUS_HIDE = -5;
        public static final int STATUS_NETWORK = 1;
        public static final int STATUS_NONE = 0;
        public static final int STATUS_PLAYING = 3;
        public static final int STATUS_PREPARED = 2;
        public static final int STATUS_SUCCESS = -4;
        public static final int STATUS_WARNING_TIMEOUT = -3;

        void onChange(int status);
    }

    /**
     * Reuses the live engine if one remains; otherwise it builds a new one, which starts both
     * worker threads.
     */
    public static synchronized SonicEngine newInstance(Context context) {
        SonicEngine engine;
        synchronized (SonicEngine.class) {
            if (engineReference != null) {
                engine = engineReference.get();
            } else {
                engine = null;
            }
            if (engine == null) {
                engine = new SonicEngine(context);
                engineReference = new WeakReference<>(engine);
            }
        }
        return engine;
    }

    public static SonicEngine getInstance() {
        if (engineReference != null) {
            return engineReference.get();
        }
        return null;
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    public SonicEngine(Context context) {
        this.playThread = new PlayThread(context);
        this.playThread.start();
        this.recordThread = new RecordThread();
        this.recordThread.start();
    }

    /**
     * onPause() needs both threads, so it runs before they are released and nulled.
     */
    void release() {
        onPause();
        if (this.playThread != null) {
            this.playThread.release();
            this.playThread = null;
        }
        if (this.recordThread != null) {
            this.recordThread.release();
            this.recordThread = null;
        }
    }

    public void onResume() {
        this.playThread.onResume();
        this.recordThread.onResume();
    }

    /**
     * STATUS_HIDE is sent on every call, after STATUS_NONE if a key was playing.
     */
    public void onPause() {
        if (this.playing) {
            stop();
        }
        setStatus(OnStateChangeListener.STATUS_HIDE);
        this.playThread.onPause();
        this.recordThread.onPause();
    }

    public synchronized void setLock(Lock lock) {
        // The cached key is dropped when the lock id changes or either lock is null, so a key
        // loaded for one lock is not reused for another.
        if (this.lock == null || lock == null || this.lock.getLockId() != lock.getLockId()) {
            this.key = null;
        }
        this.lock = lock;
    }

    public void load() {
        // Asks the lock for a key only when none is cached or the cached one has no data.
        if (this.lock != null && (this.key == null || !this.key.hasData())) {
            this.key = this.lock.loadKey();
        }
    }

    public void play() {
        if (this.lock != null) {
            if (this.key == null || !this.key.hasData()) {
                this.key = this.lock.playKey();
            } else {
                this.key.play();
            }
        }
    }

    /**
     * A missing or empty key reports STATUS_ERROR_KEY and leaves both threads untouched; otherwise
     * playback, recording and the PLAYING status start in that order.
     */
    public void play(Key key) {
        if (key == null || !key.hasData()) {
            setStatus(OnStateChangeListener.STATUS_ERROR_KEY);
            return;
        }
        this.playing = true;
        this.playThread.play(key);
        this.recordThread.play();
        setStatus(OnStateChangeListener.STATUS_PLAYING);
    }

    /**
     * The cached key is stopped before the threads pause, then cleared so the next play() gets a
     * fresh key from the lock.
     */
    public void stop() {
        if (this.key != null) {
            this.key.stop();
        }
        this.playing = false;
        this.playThread.pause();
        this.recordThread.pause();
        this.key = null;
        setStatus(OnStateChangeListener.STATUS_NONE);
    }

    public boolean isPlaying() {
        return this.playing;
    }

    public void setMode(int mode) {
        this.playThread.setMode(mode);
    }

    /**
     * Does nothing without a listener; the callback runs on the calling thread, which may be a
     * worker thread.
     */
    public void setStatus(int status) {
        if (this.listener != null) {
            this.listener.onChange(status);
        }
    }

    public void setListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public void setDetail(int detail) {
        this.detail = detail;
    }

    public int getDetail() {
        return this.detail;
    }
}
