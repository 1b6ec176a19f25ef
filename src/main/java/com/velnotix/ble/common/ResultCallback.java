package com.velnotix.ble.common;

/**
 * Result of an asynchronous call: the value, or the exception that ended it. Kept in Java so Kotlin
 * sees both parameters as platform types; callers pass null for the value on failure.
 */
public interface ResultCallback<T> {
    void onResult(T result, Exception exception);
}
