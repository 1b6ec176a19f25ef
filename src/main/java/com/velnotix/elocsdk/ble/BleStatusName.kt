/*
 * Maps status codes to Chinese display labels, one entry per code. ALARM has no entry, so a lookup
 * of 20 returns null; callers need a fallback for that code and for any unknown one.
 */
package com.velnotix.elocsdk.ble

/**
 * Built with mapOf, so the map is read-only and keeps the order of the entries below.
 */
val BleStatusName = mapOf(
    BleStatus.DATA_SEND to "数据发送",
    BleStatus.UNLOCK_START to "开始开锁",
    BleStatus.UNLOCK_COMPLETE to "完成开锁",
    BleStatus.LOCK_START to "开始上锁",
    BleStatus.LOCK_COMPLETE to "完成上锁",
    BleStatus.BATTERY_POWER to "电池电压",
    BleStatus.REQUEST_FOR_TIME to "请求设置时间",
    BleStatus.GET_TIME to "时间",
    BleStatus.AUTO_UNLOCK_ON_LOW_POWER to "是否在低电量自动开锁",
    BleStatus.LOCK_STATE to "锁状态",
    BleStatus.DEVICE_BUSY to "设备忙",
    BleStatus.GRANT_EXPIRE to "授权过期",
    BleStatus.INVALID_OPCODE to "不合法的操作",
    BleStatus.SIGN_INVALID to "无效签名",

    BleStatus.SCAN_START to "开始扫描",
    BleStatus.SCAN_STOP to "停止扫描",
    BleStatus.SCAN_FIND_DEVICE to "发现设备",
    BleStatus.CONNECT to "连接设备",
    BleStatus.DISCOVER_SERVICE to "发现服务",
    BleStatus.DISCONNECT to "断开连接",
    BleStatus.SCAN_FAILED to "扫描失败",
    BleStatus.OP_COMPLETE to "操作完成"
)
