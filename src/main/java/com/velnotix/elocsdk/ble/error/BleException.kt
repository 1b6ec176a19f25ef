package com.velnotix.elocsdk.ble.error

/**
 * BLE失败
 */
open class BleException(message: String) : Exception(message)
