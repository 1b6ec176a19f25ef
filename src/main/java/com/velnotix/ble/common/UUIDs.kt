/*
 * Defines the GATT service and characteristic UUIDs used across the BLE code. Vendor services (B0
 * data and the SPOTA and SUOTA characteristics) are written out in full. Bluetooth SIG services
 * and characteristics are built from 16-bit ids by the private helper. All values are computed
 * when the object is first accessed.
 */
package com.velnotix.ble.common

import java.util.UUID

object UUIDs {
    // ============================================
    // B0 Data Service
    // ============================================
    val SERVICE_B0_DATA: UUID = UUID.fromString("58af3dca-6fc0-4fa3-9464-74662f043a39")
    /**
     * B0_DATA_RX and B0_DATA_TX share the service's prefix and differ only in the last hex digit,
     * so a typo in that digit silently targets another characteristic.
     */
    val B0_DATA_RX: UUID = UUID.fromString("58af3dca-6fc0-4fa3-9464-74662f043a3b")
    val B0_DATA_TX: UUID = UUID.fromString("58af3dca-6fc0-4fa3-9464-74662f043a3a")

    // ============================================
    // Nordic UART
    // ============================================
    val SERVICE_NORDIC_UART: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    /**
     * Within this UUID base, the second group selects the role: 0001 is the service, 0002 is RX
     * and 0003 is TX.
     */
    val NORDIC_RX: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    val NORDIC_TX: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")

    // ============================================
    // Battery Service
    // ============================================
    val SERVICE_BATTERY = shortUuid("180f")
    val BATTERY_LEVEL = shortUuid("2a19")

    // ============================================
    // Device Information Service
    // ============================================
    val SERVICE_DEVICE_INFO = shortUuid("180a")
    val MANUFACTURER_NAME = shortUuid("2a29")
    val MODEL_NUMBER = shortUuid("2a24")
    val FIRMWARE_VERSION = shortUuid("2a26")
    val HARDWARE_VERSION = shortUuid("2a27")
    val SOFTWARE_VERSION = shortUuid("2a28")

    // ============================================
    // OTA Service (SUOTA + SPOTA)
    // ============================================
    val SERVICE_OTA = shortUuid("fef5")

    // SPOTA
    val SPOTA_MEM_DEV: UUID = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34")
    /**
     * UUID.fromString parses hex case-insensitively, so the uppercase C here gives the same UUID
     * as the lowercase form.
     */
    val SPOTA_GPIO_MAP: UUID = UUID.fromString("724249f0-5eC3-4b5f-8804-42345af08651")
    val SPOTA_MEM_INFO: UUID = UUID.fromString("6c53db25-47a1-45fe-a022-7c92fb334fd4")
    val SPOTA_PATCH_LEN: UUID = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31")
    val SPOTA_PATCH_DATA: UUID = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2")
    val SPOTA_SERVICE_STATUS: UUID = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88")

    // SUOTA
    val SUOTA_VERSION: UUID = UUID.fromString("64b4e8b5-0de5-401b-a21d-acc8db3b913a")
    val SUOTA_PATCH_DATA_SIZE: UUID = UUID.fromString("42c3dfdd-77be-4d9c-8454-8f875267fb3b")
    val SUOTA_MTU: UUID = UUID.fromString("b7de1eea-823d-43bb-a3af-c4903dfce23c")
    val SUOTA_L2CAP_PSM: UUID = UUID.fromString("61c8849c-f639-4765-946e-5c3419bebb2a")

    // Expands a 16-bit Bluetooth SIG id onto the base UUID
    private fun shortUuid(shortId: String): UUID {
        // The id is spliced into the first group without checks. For example, shortUuid("180f")
        // gives 0000180f-0000-1000-8000-00805f9b34fb. A malformed id makes UUID.fromString throw
        // while the object initializes.
        return UUID.fromString("0000$shortId-0000-1000-8000-00805f9b34fb")
    }
}
