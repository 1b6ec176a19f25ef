package com.velnotix.elocsdk.ble

import android.bluetooth.BluetoothAdapter
import android.content.Context
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

abstract class BleEngine(internal val context: Context, val adapter: BluetoothAdapter) {

    interface Callback {
        /**
         * on receive data from device
         *
         * @param status status code
         * @param data the value be used if success, the type:
         *
         * battery power: [Int]
         *
         * lock state: [Boolean]
         */
        fun onReceive(status: Int, data: Any? = null)
    }

    open class CallbackImpl(private val lambda: (Int, Any?) -> Unit) : Callback {
        override fun onReceive(status: Int, data: Any?) {
            lambda(status, data)
        }

    }

    open class CallbackList(vararg callbacks: Callback?) : Callback {
        /**
         * Null callbacks are dropped. The rest are called in the order given.
         */
        val list = callbacks.filterNotNull().toMutableList()

        override fun onReceive(status: Int, data: Any?) {
            list.forEach { it.onReceive(status, data) }
        }
    }

    companion object {
        // reports status -8 to this callback once one of the given statuses arrives
        fun Callback.completeAt(vararg completeStatus: Int) = append(CallbackImpl { status, _ ->
            if(completeStatus.contains(status)) onReceive(BleStatus.OP_COMPLETE)
        })

        fun Callback.append(callback: (Int, Any?) -> Unit) = append(CallbackImpl(callback))

        /**
         * An existing CallbackList is changed in place and returned. Anyone else holding that list
         * also receives the appended callback. A null callback returns the receiver unchanged.
         */
        fun Callback.append(callback: Callback?): Callback {
            if(callback == null) return this
            if(this is CallbackList) {
                list += callback
                return this
            }
            return CallbackList(this, callback)
        }
    }

    @Volatile
    var globalCallback: Callback? = null

    internal val pool = hashMapOf<String, BleDevice>()

    @Volatile
    var timeProvider: BleTimeProvider = BleTimeProviderDefaultImpl()

    internal var lastScanTime = 0L

    internal var lastFindTime = 0L

    /**
     * scan the devices around
     *
     * @param callback result call back
     */
    abstract fun scanDevices(callback: Callback)

    /**
     * stop scan devices
     */
    abstract fun stopScan()

    /**
     * get a [BleDevice] instance to communicate
     *
     * @param sn device sn
     * @param callback result call back, status -3 carries the instance of [BleDevice]
     */
    abstract fun getDevice(sn: String, callback: Callback)

    fun release () {
        // Only devices with a gatt are closed. Each callback is cleared before close. Devices
        // without a gatt are just dropped from the pool.
        pool.values.mapNotNull { it.gatt }.forEach {
            it.callback = null
            it.gatt.close()
        }
        pool.clear()
    }

    private fun send(sn: String, data: BleData, callback: Callback?) {
        // The ready handler sits first in the list, so the data is sent before the caller's
        // callback sees -3. The caller also receives every other status from getDevice.
        getDevice(sn, CallbackImpl { status, value ->
            // -3: the device is ready
            if (status == BleStatus.SCAN_FIND_DEVICE) {
                val device = value as BleDevice
                // For admin data, the device key is replaced before the bytes are built and sent.
                // The new key stays on that device instance.
                if (data.admin) device.key = data.key
                device.send(data.toByteArray(), callback)
            }
        }.append(callback))
    }

    private fun send(sn: String, data: ByteArray, callback: Callback?) {
        getDevice(sn, CallbackImpl { status, value ->
            // -3: the device is ready
            if (status == BleStatus.SCAN_FIND_DEVICE) {
                (value as BleDevice).send(data, callback)
            }
        }.append(callback))
    }

    private fun read(sn: String, callback: Callback?) {
        getDevice(sn, CallbackImpl { _, _ ->
        })
    }

    /**
     *  unlock the device
     *
     *  @param sn device sn
     *  @param key device key
     *  @param mode try to unlock or lock
     */
    fun unlock(sn: String, key: String, mode: UnlockMode = UnlockMode.MODE_AUTO, callback: Callback? = null) {
        if(mode == UnlockMode.MODE_TOGGLE) {
            // Toggle mode first reads the lock state. The caller's callback is appended, so it
            // sees status 18 and then the result of the second command. A true state sends
            // MODE_LOCK; false or null sends MODE_UNLOCK.
            send(sn, BleData.getLockState(key), CallbackImpl { status, value ->
                // 18: lock state result
                if(status == BleStatus.LOCK_STATE) GlobalScope.launch {
                    if(value == true) {
                        send(sn, BleData.unlock(key, UnlockMode.MODE_LOCK), callback)
                    } else {
                        send(sn, BleData.unlock(key, UnlockMode.MODE_UNLOCK), callback)
                    }
                }
            }.append(callback))
            return
        }
        send(sn, BleData.unlock(key, mode), callback)
    }

    /**
     * get the lock state
     *
     * @see [unlock]
     */
    fun getLockState(sn: String, key: String, callback: Callback?) {
        send(sn, BleData.getLockState(key), callback)
    }

    /**
     * get battery power
     *
     * @param sn device sn
     * @param key device key
     * @param callback result callback
     */
    fun getBatteryPower(sn: String, key: String, callback: Callback? = null) {
        send(sn, BleData.getBatteryPower(key), callback)
    }

    /**
     * sync lock time
     *
     * @param sn device sn
     * @param key device key
     * @param callback result callback
     */
    fun setTime(sn: String, key: String, callback: Callback? = null) {
        send(sn, BleData.setTime(key), callback)
    }

    /**
     * config auto unlock when low battery
     *
     * @param sn device sn
     * @param key device key
     * @param autoUnlock auto unlock flag
     * @param callback result callback
     */
    fun setAutoUnlockForLowBattery(sn: String, key: String, autoUnlock: Boolean, callback: Callback? = null) {
        // Enabling sends 20 for serials starting with "B2" and 62 for others. Disabling sends 0.
        send(sn, BleData.setAutoUnlockForLowBattery(key, if(autoUnlock) if(sn.startsWith("B2")) 20 else 62 else 0), callback)
    }

    /**
     * get auto unlock flag when low battery
     *
     * @param sn device sn
     * @param key device key
     * @param callback result callback
     */
    fun getAutoUnlockForLowBattery(sn: String, key: String, callback: Callback? = null) {
        send(sn, BleData.getAutoUnlockForLowBattery(key), callback)
    }

    /**
     * set the lock alarm is on or off
     *
     * @param sn device sn
     * @param key device key
     * @param alarm alarm flag
     * @param callback result callback
     */
    fun setAlarm(sn: String, key: String, alarm: Boolean, callback: Callback? = null) {
        send(sn, BleData.setAlarm(key, alarm), callback)
    }

    /**
     * get the lock alarm flag
     *
     * @param sn device sn
     * @param key device key
     * @param callback result callback
     */
    fun getAlarm(sn: String, key: String, callback: Callback? = null) {
        send(sn, BleData.getAlarm(key), callback)
    }

    /**
     * toggle the lock alarm flag
     *
     * @see setAlarm
     */
    fun toggleAlarm(sn: String, key: String, callback: Callback? = null) {
        // Unlike unlock, this wrapper forwards every status except 20 to the callback. Status 20
        // itself is consumed, so the caller only sees what the follow-up setAlarm reports.
        send(sn, BleData.getAlarm(key), CallbackImpl { status, value ->
            // 20: alarm flag result
            if(status == BleStatus.ALARM) GlobalScope.launch {
                if(value == true) {
                    send(sn, BleData.setAlarm(key, false), callback)
                } else {
                    send(sn, BleData.setAlarm(key, true), callback)
                }
            } else callback?.onReceive(status, value)
        })
    }

    internal val uuid = UUID.fromString("58AF3DCA-6FC0-4FA3-9464-74662F043A39")
    internal val txUuid = UUID.fromString("58AF3DCA-6FC0-4FA3-9464-74662F043A3A")
    internal val rxUuid = UUID.fromString("58AF3DCA-6FC0-4FA3-9464-74662F043A3B")
}
