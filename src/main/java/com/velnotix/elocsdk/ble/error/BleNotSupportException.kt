package com.velnotix.elocsdk.ble.error

/**
 * 设备不支持BLE
 */
class BleNotSupportException : BleException("Ble not support")
