package ch.fenvabex.zerocode.core

import android.view.KeyEvent

/**
 * Follows the Volume Up and Volume Down keys and reports the moment both are held at once.
 */
public class EmergencyComboTracker {
    private val heldKeys: MutableSet<Int> = mutableSetOf()

    /**
     * Returns true for the key-down that makes both volume keys held; key repeats do not count again.
     */
    @Synchronized
    public fun onKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_VOLUME_UP && event.keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return false
        }
        when (event.action) {
            KeyEvent.ACTION_DOWN -> return heldKeys.add(event.keyCode) && heldKeys.size == 2
            KeyEvent.ACTION_UP -> heldKeys.remove(event.keyCode)
        }
        return false
    }

    @Synchronized
    public fun reset() {
        heldKeys.clear()
    }
}
