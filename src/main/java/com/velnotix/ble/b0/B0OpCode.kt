/*
 * Lists the one-byte opcodes of the lock protocol. B0Data sends the RX codes, and the TX codes are
 * what the lock reports back, mostly paired as request and reply.
 */
package com.velnotix.ble.b0

enum class B0OpCode(val code: Byte) {
    //反馈类
    RT_NOT_DEFINE(0),

    RX_UNLOCK(1),
    TX_UNLOCK_START(2),
    TX_UNLOCK_CMP(3),
    TX_LOCK_START(4),
    TX_LOCK_CMP(5),

    RX_REQ_BATT_VAL(6),
    TX_BATT_VAL(7),

    RX_SET_SYS_TIME(8),
    TX_SET_SYS_TIME_REQ(9),

    RX_REQ_TIME_VAL(10),
    TX_TIME_VAL(11),

    //忙的计数通知
    TX_DEVICE_BUSY(12),

    //授权过期了
    TX_GRANT_EXPIRE(13),

    RX_SET_AUTO_UNLOCK_BATT_VAL(14),
    RX_REQ_AUTO_UNLOCK_BATT_VAL(15),
    TX_AUTO_UNLOCK_BATT_VAL(16),

    //锁状态的请求
    RX_REQ_LOCK_STATUS(17),
    //锁状态
    TX_LOCK_STATUS(18),

    RX_REQ_ALARM_CFG_VAL(19), //获取报警配置
    TX_ALARM_CFG_VAL(20), //获取报警配置的反馈
    RX_SET_ALARM_CFG_VAL(21), //设置报警配置

    RX_SET_POWER_OFF(22), //设置关机(断电保存数据)
    RX_ENTER_OTA(23), //执行进入OTA
    RX_EXIT_OTA(24), //执行离开OTA

    //异常错误类
    TX_INVALID_OPCODE(-2), //操作码不合法(可能和设备在两个协议)
    TX_SIGN_INVALID(-1) //操作码校验机制发生错误(密钥不匹配, 或数据被污染)
}
