/*
 * A B0Manager variant whose only change is the fixed memory type and pin numbers handed to the
 * SUOTA OTA flow.
 */
package com.velnotix.ble.gateway

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.velnotix.ble.b0.B0Manager
import com.velnotix.ble.ota.dialog.DialogSuotaManager

/**
 * 基站BLE管理器
 */
class GatewayManager(
    context: Context,
    device: BluetoothDevice,
    key: String,
) : B0Manager(context, device, key) {
    /**
     * The getter builds a new OtaSettings on every read, so callers never share or mutate one
     * instance.
     */
    override val otaSettings: DialogSuotaManager.OtaSettings
        get() = DialogSuotaManager.OtaSettings(
            memoryType = 0,
            csPin = 0x13,
            sCsPin = 0x05,
            sckPin = 0x06,
            miPin = 0x03,
            moPin = 0x00,
        )
}
