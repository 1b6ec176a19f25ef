/*
 * AUTO and TOGGLE share code 0, so they send the same byte.
 */
package com.velnotix.ble.b0

enum class UnlockMode(val code: Byte) {
    /**
     * 由系统自动判断
     */
    AUTO(0),

    /**
     * 切换模式锁会锁锁开锁
     */
    TOGGLE(0),

    /**
     * 解锁
     */
    UNLOCK(1),


    /**
     * 锁起来
     */
    LOCK(2)
}
