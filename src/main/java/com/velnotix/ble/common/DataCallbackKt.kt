/*
 * Wraps a plain lambda as a DataCallback, which Java calls through DataCallbackKt.
 */
@file:JvmName("DataCallbackKt")

package com.velnotix.ble.common

import no.nordicsemi.android.ble.data.Data

fun DataCallback(callback: ((Data) -> Boolean)): DataCallback {
    return object : DataCallback() {
        override val callback: (Data) -> Boolean = callback;
    }
}
