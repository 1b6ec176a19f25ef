/*
 * Scans for BLE devices whose advertised name starts with EL_, followed by a serial number.
 * scanDevices starts a ScanCallback that passes each matching result to the caller's predicate.
 * The scan stops when the predicate returns true, the timeout elapses or the scan fails.
 * scanForDevice suspends until onComplete fires. Its Java overload runs that call in GlobalScope
 * and reports the outcome through ResultCallback.
 */
package com.velnotix.ble.common

import android.bluetooth.BluetoothDevice
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings

object BleScanner {
    @JvmStatic
    fun getDeviceName(sn: String): String {
        return "EL_${sn}";
    }

    @JvmStatic
    fun getSn(deviceName: String): String? {
        var sn: String? = null;
        if(deviceName.startsWith("EL_")) {
            // For example, "EL_123" gives "123"; names without the prefix give null.
            sn = deviceName.substring(3);
        }

        return sn;
    }

    @JvmStatic
    fun scanDevices(timeout: Long = 5000, callback: ((ScanResult) -> Boolean)): ScanCallback {
        val settings: ScanSettings = ScanSettings.Builder().setLegacy(false)
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        val scanCallback = ScanCallback(timeout, callback);
        scanCallback.startScan(null, settings);
        return scanCallback;
    }

    /**
     * onComplete resumes this call with the first exact name match, or with null after a timeout
     * or a scan failure.
     */
    suspend fun scanForDevice(sn: String, timeout: Long = 5000): BluetoothDevice? = suspendCoroutine {
        val deviceName = getDeviceName(sn);
        var device: BluetoothDevice? = null;
        scanDevices(timeout) {
            // Returning true stops the scan, so device keeps the first match.
            if(it.device.name == deviceName) {
                device = it.device;
                true;
            } else {
                false;
            }
        }.onComplete = { _ ->
            it.resume(device);
        };
    }

    @JvmStatic
    fun scanForDevice(sn: String, timeout: Long, callback: ResultCallback<in BluetoothDevice>) {
        // Exceptions from the suspend scan arrive as the callback's second argument.
        GlobalScope.launch {
            try {
                val device = scanForDevice(sn, timeout);
                callback.onResult(device, null);
            } catch(e: Exception) {
                callback.onResult(null, e);
            }
        }
    }

    class ScanCallback(private val timeout: Long, private var callback: ((ScanResult) -> Boolean)) : no.nordicsemi.android.support.v18.scanner.ScanCallback() {
        private val scanner: BluetoothLeScannerCompat;
        var onComplete: ((Int) -> Unit)? = null;
        private var errorCode: Int = 0;
        private var stopJob: Job? = null;
        /**
         * Makes onComplete fire once per startScan, even when the timer calls stopScan again after
         * an early match.
         */
        private var start: Boolean = false;

        init {
            this.scanner = BluetoothLeScannerCompat.getScanner();
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if(isSupportDevice(result)) {
                if(callback(result)) {
                    stopScan();
                }
            }
        }

        override fun onBatchScanResults(results: List<ScanResult>) {
            // any stops at the first accepted result, so later results in the same batch are not
            // offered.
            if(results.filter { isSupportDevice(it) }.any { callback(it) }) {
                stopScan();
            }
        }

        override fun onScanFailed(errorCode: Int) {
            this.errorCode = errorCode;
            // Cancelling the timer stops it from completing a second time. This stopScan then
            // reports the recorded error code.
            stopJob?.cancel();
            stopScan();
        }

        fun startScan(filters: List<ScanFilter>?, settings: ScanSettings) {
            scanner.startScan(filters, settings, this);
            start = true;
            // After timeout ms, stops the scan and completes with errorCode, which stays zero
            // unless the scan failed.
            stopJob = GlobalScope.launch {
                delay(timeout);
                stopScan();
            };
        }

        fun stopScan() {
            scanner.stopScan(this);
            if(start) {
                start = false;
                onComplete?.invoke(errorCode);
            }
        }

        private fun isSupportDevice(result: ScanResult): Boolean {
            val name = result.device.name;
            return name?.startsWith("EL_") ?: false;
        }
    }
}
