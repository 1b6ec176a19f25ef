/*
 * Turns a single-byte battery notification into a 0–100 level for onBatteryLevel, and otherwise
 * returns false.
 */
package com.velnotix.ble.common

import no.nordicsemi.android.ble.data.Data

open class BatteryDataCallback(open var onBatteryLevel: ((Int) -> Boolean)) : DataCallback() {
    override val callback: (Data) -> Boolean = {
        var result = false;
        if(it.size() == 1) {
            // The mask reads the byte as unsigned, so 0xFF gives 255, which the range check
            // rejects.
            val value = it.getByte(0)!!.toInt() and 0xff;
            if(value in 0..100) {
                result = onBatteryLevel(value);
            }
        }

        result
    }
}
