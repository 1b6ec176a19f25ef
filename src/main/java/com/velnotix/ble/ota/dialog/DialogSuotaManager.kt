package com.velnotix.ble.ota.dialog

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.velnotix.ble.common.DataDispatcher
import com.velnotix.ble.common.ResultCallback
import java.io.IOException
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import no.nordicsemi.android.ble.BleManager

/**
 * Base of the lock managers: one connection to [device], commands written to the rx
 * characteristic, notifications from tx handed to [dispatcher].
 */
abstract class DialogSuotaManager(context: Context, val device: BluetoothDevice) : BleManager(context) {
    val dispatcher = DataDispatcher()

    /**
     * Milliseconds allowed for a connect and for each call made through [safeCallWithTimeout].
     */
    var timeout: Long = 10000

    private var rxCharacteristic: BluetoothGattCharacteristic? = null
    private var txCharacteristic: BluetoothGattCharacteristic? = null

    abstract val otaSettings: OtaSettings

    /**
     * Connects unless the link is already up and initialized.
     */
    suspend fun requireConnect() {
        if (isReady) return
        suspendCancellableCoroutine { continuation ->
            connect(device).retry(3, 100).timeout(timeout)
                .done { continuation.resume(Unit) }
                .fail { _, status -> continuation.resumeWithException(IOException("Connect failed: $status")) }
                .enqueue()
        }
    }

    /**
     * Writes one frame to the rx characteristic and returns once the write is acknowledged.
     */
    suspend fun sendSync(data: ByteArray) {
        requireConnect()
        suspendCancellableCoroutine { continuation ->
            writeCharacteristic(rxCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                .done { continuation.resume(Unit) }
                .fail { _, status -> continuation.resumeWithException(IOException("Write failed: $status")) }
                .enqueue()
        }
    }

    /**
     * Runs block in the background. Its value goes to callback, or default with the exception when
     * it throws or takes longer than timeout.
     */
    fun <T> safeCallWithTimeout(callback: ResultCallback<in T>?, default: T?, timeout: Long = this.timeout, block: suspend () -> T) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val result = withTimeout(timeout) { block() }
                callback?.onResult(result, null)
            } catch (e: Exception) {
                callback?.onResult(default, e)
            }
        }
    }

    /**
     * Firmware update is not carried by this build: it always throws.
     */
    open suspend fun ota(source: ByteArray, callback: ResultCallback<in OtaProgress>?) {
        throw UnsupportedOperationException("OTA is not supported")
    }

    /**
     * Flash and pin layout of the device, as an update would need it.
     */
    class OtaSettings(
        val memoryType: Int,
        val csPin: Int,
        val sCsPin: Int,
        val sckPin: Int,
        val miPin: Int,
        val moPin: Int
    )

    class OtaProgress(val sent: Int, val total: Int)

    /**
     * Finds the rx and tx characteristics by uuid and, on initialize, turns on tx notifications.
     */
    protected open inner class BaseBleManagerGattCallback(private val rx: UUID, private val tx: UUID) : BleManagerGattCallback() {
        override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
            val characteristics = gatt.services.flatMap { it.characteristics }
            rxCharacteristic = characteristics.firstOrNull { it.uuid == rx }
            txCharacteristic = characteristics.firstOrNull { it.uuid == tx }
            return rxCharacteristic != null && txCharacteristic != null
        }

        override fun initialize() {
            setNotificationCallback(txCharacteristic).with(dispatcher)
            enableNotifications(txCharacteristic).enqueue()
        }

        override fun onServicesInvalidated() {
            rxCharacteristic = null
            txCharacteristic = null
        }
    }
}
