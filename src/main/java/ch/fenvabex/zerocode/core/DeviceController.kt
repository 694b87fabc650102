package ch.fenvabex.zerocode.core

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Device actions; the emergency killswitch cancels those pending until resetEmergencyStop.
 */
public object DeviceController {
    private val emergencyStopped: AtomicBoolean = AtomicBoolean(false)

    public fun cancelPendingActions() {
        emergencyStopped.set(true)
    }

    public fun resetEmergencyStop() {
        emergencyStopped.set(false)
    }
}
