package com.velnotix.elocsdk.ble

/**
 * Lists four unlock modes; their ordinals follow the declaration order, starting at MODE_AUTO.
 */
enum class UnlockMode {
    MODE_AUTO,
    MODE_TOGGLE,
    MODE_UNLOCK,
    MODE_LOCK
}
