package ch.fenvabex.zerocode.core

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Script execution; the emergency killswitch interrupts it until resetInterrupt.
 */
public object CodeExecutor {
    private val interrupted: AtomicBoolean = AtomicBoolean(false)

    public fun stopAllScripts() {
        interrupted.set(true)
    }

    public fun resetInterrupt() {
        interrupted.set(false)
    }
}
