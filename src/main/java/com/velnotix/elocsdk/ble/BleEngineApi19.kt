/*
 * Runs Bluetooth LE discovery through the older BluetoothAdapter.startLeScan API. It either lists
 * every advertiser whose name starts with "EL_" or looks for one serial number. A single
 * BleScanCallbackApi19 holds the running scan's state: a non-null callback marks a scan as
 * running, name selects the target, and find records whether anything matched. Devices are cached
 * in the inherited pool by advertised name, so later getDevice calls can answer without scanning.
 * stopScan ends each scan, whether called by a match, the 5 s timer or the caller; it reports the
 * stop once and clears callback so a new scan may start.
 */
package com.velnotix.elocsdk.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Ble 操作引擎
 * 获取连接列表,获取连接对象
 */
class BleEngineApi19 : BleEngine {

    /**
     * One listener object is reused for every scan; its fields are reset at each start instead of
     * a new one being made.
     */
    private var scanCallback = BleScanCallbackApi19()
    // The running scan's 5 s timer, cancelled when that scan stops so it cannot stop a later one.
    private var timer: Job? = null


    internal constructor(@SuppressLint("StaticFieldLeak") context: Context, adapter: BluetoothAdapter) : super(context, adapter)

    /**
     * Starts an open scan that reports every "EL_" device until the timer fires or stopScan is
     * called. It returns silently, with no event, while another scan still holds callback.
     */
    override fun scanDevices(callback: Callback) {
        if (scanCallback.callback != null)
            return
        // A null name makes onLeScan report every match instead of stopping at the first one.
        scanCallback.name = null
        scanCallback.callback = callback
        scanCallback.find = false
        lastScanTime = System.currentTimeMillis()
        adapter.startLeScan(scanCallback)
        callback.onReceive(BleStatus.SCAN_START, null)
        globalCallback?.onReceive(BleStatus.SCAN_START, null)

        // The timer stops the scan after 5 s unless a match stopped it first.
        timer = GlobalScope.launch {
            delay(5000)//扫描超时 5s
            stopScan()
        }
    }

    /**
     * Looks for the device named "EL_" + sn, so sn "1234" searches for "EL_1234". A pooled device
     * is returned at once with no scan. Otherwise a targeted scan starts, which stops early on a
     * match or reports SCAN_STOP with find false after 5 s.
     */
    override fun getDevice(sn: String, callback: Callback) {
        val name = "EL_$sn"
        val device = pool[name]
        if (device != null) {
            callback.onReceive(BleStatus.SCAN_FIND_DEVICE, device)
        } else {
            // As in scanDevices, a request made while any scan is running is dropped without a
            // callback.
            if (scanCallback.callback != null)
                return
            scanCallback.name = "EL_$sn"
            scanCallback.callback = callback
            scanCallback.find = false
            lastScanTime = System.currentTimeMillis()
            adapter.startLeScan(scanCallback)
            callback.onReceive(BleStatus.SCAN_START, null)
            globalCallback?.onReceive(BleStatus.SCAN_START, null)

            timer = GlobalScope.launch {
                delay(5000)//扫描超时 5s
                stopScan()
            }
        }

    }

    /**
     * The unlocked check lets repeated calls return cheaply when no scan is running.
     */
    override fun stopScan() {
        if (scanCallback.callback != null) {
            // Checked again under the lock because the timer and a matching result may both call
            // stopScan. Only one of them reports -2 and clears callback.
            synchronized(scanCallback) {
                if (scanCallback.callback != null) {
                    timer?.cancel()
                    adapter.stopLeScan(scanCallback)
                    // find tells the listener whether this scan sent at least one
                    // SCAN_FIND_DEVICE.
                    scanCallback.callback?.onReceive(BleStatus.SCAN_STOP, scanCallback.find)
                    globalCallback?.onReceive(BleStatus.SCAN_STOP, scanCallback.find)
                    scanCallback.callback = null
                }
            }
        }
    }



    /**
     * Inner, so it can reach the engine's pool, globalCallback and timestamps.
     */
    inner class BleScanCallbackApi19 : BluetoothAdapter.LeScanCallback {
        var callback: Callback? = null
        var find: Boolean = false
        var name: String? = null

        /**
         * Sends each event to the scan's own listener first, then to the engine-wide one.
         */
        private fun onReceive(status: Int, data: Any? = null) {
            callback?.onReceive(status, data)
            globalCallback?.onReceive(status, data)
        }


        override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray?) {
            val name = device.name
            if (name != null) {
                // lastFindTime moves for any named advertiser, including ones without the "EL_"
                // prefix; unnamed devices are ignored entirely.
                lastFindTime = System.currentTimeMillis()
                if (name.startsWith("EL_")) {
                    // Updates rssi on the pooled object, so holders of that BleDevice see the
                    // latest signal strength; new names are added to pool.
                    val pooled = pool[name]
                    val bleDevice: BleDevice?
                    if (pooled != null) {
                        bleDevice = pooled
                        pooled.rssi = rssi
                    } else {
                        bleDevice = BleDevice(this@BleEngineApi19, name, device, rssi)
                        pool[name] = bleDevice
                    }
                    // In an open scan the same device is reported again for each advertisement
                    // received.
                    if (this.name == null) {//循环搜索设备
                        onReceive(BleStatus.SCAN_FIND_DEVICE, bleDevice)
                        find = true
                    } else if (name == this.name) {//搜索到指定设备 返回并结束扫描
                        onReceive(BleStatus.SCAN_FIND_DEVICE, bleDevice)
                        find = true
                        // This runs on the scan callback thread and may race with the timer; the
                        // lock inside stopScan lets only one of them finish the stop.
                        stopScan()
                    }
                }
            }
        }

    }
}
