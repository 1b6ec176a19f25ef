/*
 * Process-wide SDK entry point. It keeps the client credentials, tracks online state with a single
 * pending callback fired on the offline-to-online transition, and hands out a weakly cached BLE
 * engine after checking hardware support and adapter state. Online state and the pending callback
 * are guarded by the same lock, so registering a callback and flipping online cannot interleave.
 */
package com.velnotix.elocsdk

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import com.velnotix.elocsdk.ble.BleEngine
import com.velnotix.elocsdk.ble.BleEngineNordic
import com.velnotix.elocsdk.ble.error.BleNotEnabled
import com.velnotix.elocsdk.ble.error.BleNotSupportException
import com.velnotix.elocsdk.network.HttpAuth
import com.velnotix.elocsdk.network.HttpTask
import com.velnotix.elocsdk.network.request.RequestUserInfo
import java.lang.ref.WeakReference

object ElocSDK {
    // The system property yisuobao.server (e.g. http://127.0.0.1:8080) points every host the app
    // names at one server; without it the vendor's hosts are used.
    val baseUri: String
        get() = System.getProperty("yisuobao.server") ?: "https://api.lockvendor.example"
    val adVersion: Int = 0

    /**
     * It stays null until prepareUserOption sets it, because the setter is private.
     */
    var clientId: String? = null
        private set

    var clientSecret: String? = null
        private set

    /**
     * Java callers see this getter as isOnline().
     */
    @Volatile
    @get:JvmName("isOnline")
    var online: Boolean = false
        set(value) {
            synchronized(baseUri) {
                // Fire the pending callback once when going from offline to online
                if (!field && value && onlineCallback != null) {
                    onlineCallback!!.run()
                    onlineCallback = null
                }
                field = value
            }
        }

    @Volatile
    private var onlineCallback: Runnable? = null

    /**
     * Holding the engine weakly lets it be collected once callers drop it. getBleEngine then
     * builds a new one.
     */
    var ble: WeakReference<BleEngine>? = null

    fun init(context: Context) {
        KVData.init(context)
    }

    fun simpleInit(context: Context) {
        KVData.init(context)
    }

    fun prepareUserOption(clientId: String, clientSecret: String) {
        this.clientId = clientId
        this.clientSecret = clientSecret
    }

    /**
     * Being logged in means a default HttpAuth exists. No server call is made.
     */
    fun isLogin(): Boolean {
        return HttpAuth.getDefaultAuth() != null
    }

    /**
     * True only means a user-info request was started. Without a login it returns false, and the
     * callback is never passed on.
     */
    fun checkOnline(callback: HttpTask.Callback?): Boolean {
        if (isLogin()) {
            HttpTask(RequestUserInfo(), callback).startParallel()
            return true
        }
        return false
    }

    /**
     * Only one callback is kept, so a second registration while offline replaces the first. When
     * already online, the runnable runs at once on the caller's thread, inside the lock.
     */
    fun setOnlineCallback(runnable: Runnable) {
        synchronized(baseUri) {
            if (!online) {
                onlineCallback = runnable
            } else {
                runnable.run()
            }
        }
    }

    @Throws(BleNotSupportException::class, BleNotEnabled::class)
    fun getBleEngine(context: Context): BleEngine {
        // A cached engine is returned before any checks, so the adapter-enabled test applies only
        // when a new engine is built.
        var bleEngine = ble?.get()
        if (bleEngine != null) return bleEngine

        // BleNotSupportException is thrown when the device lacks the LE feature or has no adapter.
        // BleNotEnabled is thrown when the adapter is off.
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw BleNotSupportException()
        }
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = bluetoothManager?.adapter ?: throw BleNotSupportException()
        if (!adapter.isEnabled) {
            throw BleNotEnabled()
        }
        bleEngine = getBleEngine(context, adapter)
        ble = WeakReference(bleEngine)
        return bleEngine
    }

    @SuppressLint("MissingPermission")
    private fun getBleEngine(context: Context, adapter: BluetoothAdapter): BleEngine {
        // Every new engine is a BleEngineNordic.
        return BleEngineNordic(context, adapter)
    }

    fun enableBle(context: Context) {
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return
        val adapter = bluetoothManager.adapter ?: return
        if (!adapter.isEnabled) {
            @Suppress("DEPRECATION")
            adapter.enable()
        }
    }
}
