package ch.fenvabex.zerocode.core

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.widget.Toast

import ch.fenvabex.zerocode.agent.AgenticLoop
import ch.fenvabex.zerocode.ui.FloatingChatService

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Emergency Killswitch singleton for the Android companion app.
 */
public object EmergencyKillswitch {
    private const val TAG: String = "EmergencyKillswitch"
    public const val TOAST_MESSAGE: String = "Zerocode: Emergency Stop aktiviert."

    /**
     * Atomic because the trigger and the readers of isActive can run on different threads.
     */
    private val isEmergencyActive: AtomicBoolean = AtomicBoolean(false)
    public val comboTracker: EmergencyComboTracker = EmergencyComboTracker()

    public val isActive: Boolean
        get() = isEmergencyActive.get()

    public fun setEmergencyActive(active: Boolean) {
        isEmergencyActive.set(active)
    }

    /**
     * Trigger the global Emergency Killswitch.
     * - Sets isEmergencyActive
     * - Stops running scripts
     * - Cancels pending device actions
     * - Stops the active agent loop and floating chat
     */
    public fun trigger(context: Context) {
        Log.w(TAG, "Emergency Killswitch triggered by hardware interrupt (Volume Up + Down).")
        // The flag is raised before anything is stopped, so code polling isActive during the
        // teardown already sees the stop.
        isEmergencyActive.set(true)

        // 1. Immediately stop running script executions
        CodeExecutor.stopAllScripts()

        // 2. Cancel pending device actions
        DeviceController.cancelPendingActions()

        // 3. Stop the active agent loop
        AgenticLoop.activeInstance?.emergencyStop()

        // 4. Stop active Android floating chat stream
        FloatingChatService.activeInstance?.emergencyStop()

        // 5. Physical haptic feedback vibration
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vibratorManager?.defaultVibrator?.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                vibrator?.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed triggering haptic feedback vibration", e)
        }

        // 6. Short, informative Toast
        try {
            // Toast must be shown on the main thread, and trigger may be called from any thread,
            // so it is posted to the main looper.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context.applicationContext, TOAST_MESSAGE, Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed displaying emergency stop toast", e)
        }
    }

    /**
     * Reset emergency stop status.
     */
    public fun reset() {
        // Each subsystem reset mirrors a stop in trigger. The combo tracker is cleared too, so a
        // half-entered key combo does not carry over.
        isEmergencyActive.set(false)
        CodeExecutor.resetInterrupt()
        DeviceController.resetEmergencyStop()
        comboTracker.reset()
        Log.i(TAG, "Emergency killswitch state reset to normal.")
    }
}
