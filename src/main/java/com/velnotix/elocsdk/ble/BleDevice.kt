package com.velnotix.elocsdk.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.SystemClock
import com.velnotix.ble.common.BleTimeProvider
import com.velnotix.ble.common.getUInt
import com.velnotix.elocsdk.ble.BleData.Companion.toHexByteArray
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * A lock found by a scan under the name "EL_<sn>". Frames are written to the rx characteristic and
 * the lock answers with notifications on tx. Each answer reaches the callback of the latest send as
 * its opcode (see [BleStatus]) with the value it carries: 7 Int, 11 Long (ms), 16/18/20 Boolean.
 * Connection events come as -4 (Int GATT status, 0 = connected), -5 and -6, a finished write as 0.
 */
@SuppressLint("MissingPermission")
class BleDevice(private val engine: BleEngine, val name: String, val device: BluetoothDevice, var rssi: Int) {

    val sn = name.removePrefix("EL_")

    /**
     * Admin key of the latest admin command; it signs the set-time frame built from a timestamp.
     */
    var key = ByteArray(0)

    /**
     * The open connection, null until the first send and again after a disconnect.
     */
    internal var gatt: Connection? = null
        private set

    /**
     * The command still waiting for an answer. A time request instead of an answer sends it again
     * once the lock has its time.
     */
    private var last: ByteArray? = null

    fun send(data: ByteArray, callback: BleEngine.Callback?) {
        synchronized(this) {
            last = data
            var connection = gatt
            if (connection == null) {
                connection = Connection()
                connection.callback = callback
                val bluetoothGatt = device.connectGatt(engine.context, false, connection)
                if (bluetoothGatt == null) {
                    callback?.onReceive(BleStatus.CONNECT, BluetoothGatt.GATT_FAILURE)
                    return
                }
                connection.gatt = bluetoothGatt
                gatt = connection
            }
            connection.callback = callback
            connection.write(data)
        }
    }

    private fun receive(connection: Connection, value: ByteArray) {
        if (value.isEmpty()) return
        val code = value[0].toInt() and 0xFF
        val option = value.getOrNull(6)
        if (code != BleStatus.REQUEST_FOR_TIME && code != BleStatus.GRANT_EXPIRE) last = null
        when (code) {
            BleStatus.BATTERY_POWER -> connection.emit(code, option?.toInt()?.and(0xFF))
            BleStatus.GET_TIME -> connection.emit(code, value.getUInt(6)?.times(1000))
            BleStatus.AUTO_UNLOCK_ON_LOW_POWER -> connection.emit(code, option?.let { it != 0.toByte() })
            // true means unlocked
            BleStatus.LOCK_STATE -> connection.emit(code, option?.let { it == 1.toByte() })
            BleStatus.ALARM -> connection.emit(code, option?.let { it != 0.toByte() })
            BleStatus.REQUEST_FOR_TIME, BleStatus.GRANT_EXPIRE -> {
                connection.emit(code)
                syncTime(connection)
            }
            else -> connection.emit(code)
        }
    }

    /**
     * Asks the time provider, moves [BleData]'s clock to it, writes the set-time frame and then the
     * interrupted command. A timestamp answer is signed here with [key]; a hex answer is the frame.
     */
    private fun syncTime(connection: Connection) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val answer = engine.timeProvider.getTime(sn)
                val time = BleTimeProvider.timeOf(answer)
                val frame = if (BleTimeProvider.isTimestamp(answer)) BleData.setTime(key, time).toByteArray() else answer.toHexByteArray()
                BleData.timeOffset = time - SystemClock.elapsedRealtime()
                BleData.onlineTime = true
                synchronized(this@BleDevice) {
                    if (gatt !== connection) return@launch
                    connection.timeFrame = frame
                    connection.write(frame)
                    last?.let { connection.write(it) }
                    last = null
                }
            } catch (e: Exception) {
            }
        }
    }

    override fun equals(other: Any?) = other is BleDevice && other.name == name

    override fun hashCode() = name.hashCode()

    internal inner class Connection : BluetoothGattCallback() {
        var callback: BleEngine.Callback? = null
        lateinit var gatt: BluetoothGatt

        private var rx: BluetoothGattCharacteristic? = null
        private var connected = false
        private var ready = false
        private var writing: ByteArray? = null
        private val queue = ArrayDeque<ByteArray>()

        /**
         * The set-time frame of a time sync; its write is not reported as 0.
         */
        var timeFrame: ByteArray? = null

        fun emit(status: Int, data: Any? = null) {
            callback?.onReceive(status, data)
        }

        fun write(data: ByteArray) {
            queue.addLast(data)
            writeNext()
        }

        @Suppress("DEPRECATION")
        private fun writeNext() {
            val characteristic = rx ?: return
            if (!ready || writing != null) return
            val data = queue.removeFirstOrNull() ?: return
            characteristic.value = data
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            writing = data
            if (!gatt.writeCharacteristic(characteristic)) fail(BleStatus.CONNECT, BluetoothGatt.GATT_FAILURE)
        }

        /**
         * Closes this connection, so the next send connects again, and reports status.
         */
        private fun fail(code: Int, status: Int) {
            gatt.close()
            if (this@BleDevice.gatt === this) this@BleDevice.gatt = null
            queue.clear()
            emit(code, status)
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            synchronized(this@BleDevice) {
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    connected = true
                    emit(BleStatus.CONNECT, status)
                    gatt.discoverServices()
                } else {
                    fail(if (connected) BleStatus.DISCONNECT else BleStatus.CONNECT, status)
                }
            }
        }

        @Suppress("DEPRECATION")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            synchronized(this@BleDevice) {
                val service = gatt.getService(engine.uuid)
                val rx = service?.getCharacteristic(engine.rxUuid)
                val tx = service?.getCharacteristic(engine.txUuid)
                val config = tx?.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG)
                if (status != BluetoothGatt.GATT_SUCCESS || rx == null || config == null) {
                    fail(BleStatus.CONNECT, if (status != BluetoothGatt.GATT_SUCCESS) status else BluetoothGatt.GATT_FAILURE)
                    return
                }
                emit(BleStatus.DISCOVER_SERVICE, status)
                this.rx = rx
                gatt.setCharacteristicNotification(tx, true)
                config.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(config)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            synchronized(this@BleDevice) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(BleStatus.CONNECT, status)
                    return
                }
                ready = true
                writeNext()
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            synchronized(this@BleDevice) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(BleStatus.CONNECT, status)
                    return
                }
                val data = writing ?: return
                writing = null
                if (data !== timeFrame) emit(BleStatus.DATA_SEND)
                writeNext()
            }
        }

        // Android 13 and later call this form; older versions only the one below.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            synchronized(this@BleDevice) {
                if (characteristic.uuid == engine.txUuid) receive(this, value)
            }
        }

        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            synchronized(this@BleDevice) {
                if (characteristic.uuid == engine.txUuid) receive(this, characteristic.value ?: return)
            }
        }
    }

    companion object {
        private val CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
