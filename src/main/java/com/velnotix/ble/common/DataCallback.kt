/*
 * Base class for Data handlers; invoking the object runs its callback and returns the result.
 */
package com.velnotix.ble.common

import no.nordicsemi.android.ble.data.Data

abstract class DataCallback {
    internal abstract val callback: (Data) -> Boolean;

    open operator fun invoke(data: Data): Boolean {
        return callback(data);
    }
}
