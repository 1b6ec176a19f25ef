/*
 * Finds lock devices over BLE through BleScanner and caches them in the inherited pool, keyed by
 * advertised name. scanDevices reports every device whose name starts with EL_, while getDevice
 * first checks the pool and otherwise scans until one exact name appears. Both report each event
 * to the per-call callback first and then to globalCallback, and both keep their running scan in
 * job, which stopScan stops.
 */
package com.velnotix.elocsdk.ble

import android.bluetooth.BluetoothAdapter
import android.content.Context
import com.velnotix.ble.common.BleScanner

internal class BleEngineNordic(context: Context, adapter: BluetoothAdapter):BleEngine(context, adapter) {
    /**
     * Holds only the most recent scan; starting another scan replaces it, so stopScan acts on the
     * last one started.
     */
    private var job : BleScanner.ScanCallback? = null

    override fun scanDevices(callback: Callback) {
        // Names already reported in this scan, so repeated advertisements from the same lock do
        // not fire SCAN_FIND_DEVICE again.
        val list : MutableList<String> = ArrayList()
        callback.onReceive(BleStatus.SCAN_START)
        globalCallback?.onReceive(BleStatus.SCAN_START)
        try {
            job = BleScanner.scanDevices {
                val device = it.device
                val name = device.name ?: ""
                // Only lock devices advertise with the "EL_" prefix; each one is reported once
                if (name.startsWith("EL_") && !list.contains(name)) {
                    list.add(name)
                    val bleDevice = BleDevice(this, name, device, it.rssi)
                    pool[device.name] = bleDevice
                    callback.onReceive(BleStatus.SCAN_FIND_DEVICE, bleDevice)
                    globalCallback?.onReceive(BleStatus.SCAN_FIND_DEVICE, bleDevice)
                }
                false
            }
            // SCAN_STOP carries true when at least one lock was found during this scan.
            job?.onComplete = {
                callback.onReceive(BleStatus.SCAN_STOP, !list.isEmpty())
                globalCallback?.onReceive(BleStatus.SCAN_STOP, !list.isEmpty())
            }
        } catch (e: Exception){
            // The scan did not start, so no SCAN_STOP will follow
            callback.onReceive(BleStatus.SCAN_FAILED)
            globalCallback?.onReceive(BleStatus.SCAN_FAILED)
        }
    }

    /**
     * Does nothing if no scan has been started yet.
     */
    override fun stopScan() {
        if (job != null) {
            job?.stopScan()
        }
    }

    override fun getDevice(sn: String, callback: Callback) {
        // A serial number of 123 becomes EL_123, the same name that scanDevices stores in the
        // pool.
        val deviceName = "EL_$sn"
        // A cached device is reported at once, with no scan and no SCAN_STOP.
        if (pool.containsKey(deviceName)) {
            val device = pool[deviceName]
            callback.onReceive(BleStatus.SCAN_FIND_DEVICE, device)
            globalCallback?.onReceive(BleStatus.SCAN_FIND_DEVICE, device)
            return
        } else {
            // Blocks a second match that arrives before stopScan takes effect, and is also passed
            // with SCAN_STOP to say whether the lock was found.
            var find = false
            job = BleScanner.scanDevices {
                val device = it.device
                if (device.name == deviceName && !find) {
                    find = true
                    val bleDevice = BleDevice(this, deviceName, device, it.rssi)
                    pool[deviceName] = bleDevice
                    stopScan()
                    callback.onReceive(BleStatus.SCAN_FIND_DEVICE, bleDevice)
                    globalCallback?.onReceive(BleStatus.SCAN_FIND_DEVICE, bleDevice)
                }
                false
            }
            job?.onComplete = {
                callback.onReceive(BleStatus.SCAN_STOP, find)
                globalCallback?.onReceive(BleStatus.SCAN_STOP, find)
            }
        }
    }
}
