/*
 * Performs the same "EL_" device discovery through the BluetoothLeScanner API in low-latency mode.
 * Construction throws BleNotSupportException when the adapter yields no scanner. One
 * BleScanCallbackApi21 holds the running scan's callback, target name and find flag; a non-null
 * callback means a scan is running and blocks new ones. Single and batched results are cached in
 * the inherited pool, keyed by advertised name. stopScan ends the scan once, whether called by a
 * match, the timeout job or the caller, and then clears callback.
 */
package com.velnotix.elocsdk.ble

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import com.velnotix.elocsdk.ble.error.BleNotSupportException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Ble 操作引擎
 * 获取连接列表,获取连接对象
 */
class BleEngineApi21 : BleEngine {

    /**
     * Fixed at construction and reused by every scan.
     */
    private val scanner: BluetoothLeScanner
    private val scanCallback = BleScanCallbackApi21()
    /**
     * Low latency scans most aggressively, which suits the short timeout window.
     */
    private var settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
    /**
     * Milliseconds each scan may run before the timer calls stopScan.
     */
    private val timeout = 5000L
    // The running scan's timer, cancelled when that scan stops so it cannot stop a later one.
    private var timer: Job? = null


    internal constructor(@SuppressLint("StaticFieldLeak") context: Context, adapter: BluetoothAdapter)
            : super(context, adapter) {
        // A null scanner makes construction throw, so the field can stay non-null.
        scanner = adapter.bluetoothLeScanner ?: throw BleNotSupportException()
    }

    /**
     * Starts an open scan; a call made while another scan runs is ignored with no event.
     */
    override fun scanDevices(callback: Callback) {
        if (scanCallback.callback != null)
            return
        scanCallback.name = null
        scanCallback.callback = callback
        scanCallback.find = false
        lastScanTime = System.currentTimeMillis()
        // A null filter list means the scanner reports every advertiser; name filtering happens in
        // the callback.
        scanner.startScan(null, settings, scanCallback)
        callback.onReceive(BleStatus.SCAN_START, null)
        globalCallback?.onReceive(BleStatus.SCAN_START, null)

        timer = GlobalScope.launch {
            delay(timeout)//扫描超时 5s
            stopScan()
        }
    }

    /**
     * Builds the target name, so sn "A7" becomes "EL_A7". A pool hit is answered at once to both
     * the caller and globalCallback, without scanning.
     */
    override fun getDevice(sn: String, callback: Callback) {
        val name = "EL_$sn"
        val device = pool[name]
        if (device != null) {
            callback.onReceive(BleStatus.SCAN_FIND_DEVICE, device)
            globalCallback?.onReceive(BleStatus.SCAN_FIND_DEVICE, device)
        } else {
            // A request made while any scan is running is dropped without a callback.
            if (scanCallback.callback != null)
                return
            scanCallback.name = "EL_$sn"
            scanCallback.callback = callback
            scanCallback.find = false
            lastScanTime = System.currentTimeMillis()
            scanner.startScan(null, settings, scanCallback)
            callback.onReceive(BleStatus.SCAN_START, null)
            globalCallback?.onReceive(BleStatus.SCAN_START, null)

            timer = GlobalScope.launch {
                delay(timeout)//扫描超时 5s
                stopScan()
            }
        }

    }

    override fun stopScan() {
        if (scanCallback.callback != null) {
            // The timer job and a matching result can both reach this point. Re-checking under the
            // lock ensures SCAN_STOP is sent only once.
            synchronized(scanCallback) {
                if (scanCallback.callback != null) {
                    timer?.cancel()
                    scanner.stopScan(scanCallback)
                    // find reports whether any SCAN_FIND_DEVICE went out during this scan.
                    scanCallback.callback?.onReceive(BleStatus.SCAN_STOP, scanCallback.find)
                    globalCallback?.onReceive(BleStatus.SCAN_STOP, scanCallback.find)
                    // Clearing callback last frees the engine for the next scanDevices or
                    // getDevice.
                    scanCallback.callback = null
                }
            }
        }
    }



    /**
     * Marks the callback class as Lollipop-only for lint.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    inner class BleScanCallbackApi21 : ScanCallback() {
        var callback: Callback? = null
        var find: Boolean = false
        var name: String? = null


        /**
         * Routes each event to the per-scan listener, then to the engine-wide one.
         */
        private fun onReceive(status: Int, data: Any? = null) {
            callback?.onReceive(status, data)
            globalCallback?.onReceive(status, data)
        }


        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val name = result.device.name
            if (name != null) {
                // lastFindTime moves for any named device, not only "EL_" ones; unnamed results
                // are skipped.
                lastFindTime = System.currentTimeMillis()
                if (name.startsWith("EL_")) {
                    // Reuses the pooled object and refreshes its rssi, or creates the device and
                    // pools it.
                    val pooled = pool[name]
                    val bleDevice: BleDevice
                    if (pooled != null) {
                        bleDevice = pooled
                        bleDevice.rssi = result.rssi
                    } else {
                        bleDevice = BleDevice(this@BleEngineApi21, name, result.device, result.rssi)
                        pool[name] = bleDevice
                    }
                    // An open scan reports every advertisement, so the same device can arrive many
                    // times.
                    if (this.name == null) {//循环搜索设备
                        onReceive(BleStatus.SCAN_FIND_DEVICE, bleDevice)
                        find = true
                    } else if (name == this.name) {//搜索到指定设备 返回并结束扫描
                        onReceive(BleStatus.SCAN_FIND_DEVICE, bleDevice)
                        find = true
                        // A targeted scan stops right after the first result with the wanted name.
                        stopScan()
                    }
                }
            }
        }

        /**
         * Handles each entry the way onScanResult does. lastFindTime is set once for any non-empty
         * batch, even if no entry has a name.
         */
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            if (results.isNotEmpty()) {
                lastFindTime = System.currentTimeMillis()
            }
            for (result in results) {

                val name = result.device.name
                if (name != null) {
                    if (name.startsWith("EL_")) {
                        val pooled = pool[name]
                        val bleDevice: BleDevice
                        if (pooled != null) {
                            bleDevice = pooled
                            bleDevice.rssi = result.rssi
                        } else {
                            bleDevice = BleDevice(this@BleEngineApi21, name, result.device, result.rssi)
                            pool[name] = bleDevice
                        }
                        if (this.name == null) {//循环搜索设备
                            onReceive(BleStatus.SCAN_FIND_DEVICE, bleDevice)
                            find = true
                        } else if (name == this.name) {//搜索到指定设备 返回并结束扫描
                            onReceive(BleStatus.SCAN_FIND_DEVICE, bleDevice)
                            find = true
                            // stopScan clears callback, so later matching entries in this same
                            // batch reach only globalCallback.
                            stopScan()
                        }
                    }
                }
            }
        }

        /**
         * Sends the platform error code as data. callback stays set and the timer keeps running,
         * so SCAN_STOP still follows after the timeout.
         */
        override fun onScanFailed(errorCode: Int) {
            onReceive(BleStatus.SCAN_FAILED, errorCode)
        }
    }
}
