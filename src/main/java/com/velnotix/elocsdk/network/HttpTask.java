/*
 * Runs an HttpRequest on an AsyncTask worker, sends it once more after refreshing the OAuth token
 * when the server answers 401, and reports the outcome to its callbacks. resultCode holds the HTTP
 * status, a code taken from a 400 body, or one of the negative constants when an exception stops
 * the call. run is called from doInBackground, so the callbacks run on the worker thread in the
 * order they were added.
 */
package com.velnotix.elocsdk.network;

import android.os.AsyncTask;

import com.velnotix.elocsdk.network.request.RequestOauthFresh;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class HttpTask extends AsyncTask<Object, Float, Object> {
    public static final int INTERRUPTED_EXCEPTION = -1;
    public static final int TIMEOUT_EXCEPTION = -2;
    public static final int OTHER_EXCEPTION = -3;

    /**
     * Read when a task is constructed; changing it later does not reach tasks already built.
     */
    private static Callback globalCallback = null;
    private HttpRequest request;
    private ArrayList<Callback> callbacks = new ArrayList<>();

    protected int requestCode;
    protected int resultCode = 0;

    public HttpTask(final HttpRequest request, Callback callback, int requestCode) {
        this.request = request;
        // Call order: the request itself when it is a Callback, then the global callback, then the
        // one passed here.
        if (request instanceof Callback) {
            callbacks.add((Callback) request);
        }
        if (globalCallback != null) {
            callbacks.add(globalCallback);
        }
        if (callback != null) {
            callbacks.add(callback);
        }
        this.requestCode = requestCode;
    }

    public HttpTask(HttpRequest request) {
        this(request, null, 0);
    }

    public HttpTask(HttpRequest request, Callback callback) {
        this(request, callback, 0);
    }

    public Object run() {
        try {
            request.connect();
            if (request.getResponseCode() == 401) {
                // The request is sent again only after a refresh that answered 200; otherwise the
                // 401 is reported. connect calls HttpAuth.auth again, so the retry carries the new
                // token.
                RequestOauthFresh authFresh = HttpAuth.freshToken();
                if (authFresh != null && authFresh.getResponseCode() == 200) {
                    request.connect();
                }
            }
            resultCode = request.getResponseCode();
        } catch (SocketTimeoutException e) {
            resultCode = TIMEOUT_EXCEPTION;
        } catch (InterruptedIOException e) {
            resultCode = INTERRUPTED_EXCEPTION;
        } catch (IOException e) {
            e.printStackTrace();
            resultCode = OTHER_EXCEPTION;
        }
        for (Callback callback : callbacks) {
            callback.call(requestCode, resultCode, request.getResponseData());
        }
        // After an exception this may be null or data left from an earlier attempt.
        return request.getResponseData();
    }

    // 线程串行执行
    public HttpTask start() {
        this.execute();
        return this;
    }

    // 线程并行执行
    public HttpTask startParallel() {
        this.executeOnExecutor(THREAD_POOL_EXECUTOR);
        return this;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return run();
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Object getResultData() {
        return request.getResponseData();
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void removeAllCallback() {
        callbacks.clear();
    }

    public static void setGlobalCallback(Callback callback) {
        globalCallback = callback;
    }

    public interface Callback {
        void call(int requestCode, int resultCode, Object resultData);
    }
}
