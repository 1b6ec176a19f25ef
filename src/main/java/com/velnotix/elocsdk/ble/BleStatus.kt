/*
 * Defines the integer status codes that are passed to Callback.onReceive and used as keys in
 * BleStatusName.
 */
package com.velnotix.elocsdk.ble

object BleStatus {
    const val DATA_SEND = 0
    const val UNLOCK_START = 2
    const val UNLOCK_COMPLETE = 3
    const val LOCK_START = 4
    const val LOCK_COMPLETE = 5
    const val REQUEST_FOR_TIME = 9
    const val GET_TIME = 11
    const val AUTO_UNLOCK_ON_LOW_POWER = 16
    const val DEVICE_BUSY = 12
    const val GRANT_EXPIRE = 13
    const val LOCK_STATE = 18
    const val ALARM = 20
    const val INVALID_OPCODE = 0xfe
    const val SIGN_INVALID = 0xff


    /**
     * Negative codes cover scanning and connection events, so they cannot collide with the
     * non-negative device codes above.
     */
    const val SCAN_START = -1
    const val SCAN_STOP = -2
    const val SCAN_FIND_DEVICE = -3
    const val CONNECT = -4
    const val DISCOVER_SERVICE = -5
    const val DISCONNECT = -6
    const val SCAN_FAILED = -7
    const val OP_COMPLETE = -8

    const val BATTERY_POWER = 7
}
