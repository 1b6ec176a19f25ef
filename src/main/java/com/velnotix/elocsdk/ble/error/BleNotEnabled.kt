package com.velnotix.elocsdk.ble.error

/**
 * 蓝牙没有打开
 */
class BleNotEnabled : BleException("Bluetooth is not turned on")
