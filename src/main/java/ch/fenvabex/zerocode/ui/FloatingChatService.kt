package ch.fenvabex.zerocode.ui

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The floating chat's service; activeInstance is set while it runs, and the emergency killswitch stops it.
 */
class FloatingChatService : Service() {
    override fun onCreate() {
        super.onCreate()
        activeInstance = this
    }

    override fun onDestroy() {
        activeInstance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    fun emergencyStop() {
        stopSelf()
    }

    companion object {
        @Volatile
        var activeInstance: FloatingChatService? = null
            private set
    }
}
