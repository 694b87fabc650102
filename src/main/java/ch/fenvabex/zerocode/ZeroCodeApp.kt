/*
 * Keeps the running Application in a volatile static for code without a Context, then initializes
 * FileOperator with it.
 */
package ch.fenvabex.zerocode

import android.app.Application
import ch.fenvabex.zerocode.core.FileOperator

class ZeroCodeApp : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        FileOperator.init(this)
    }

    companion object {
        @Volatile
        private var instance: ZeroCodeApp? = null

        fun getInstanceOrNull(): ZeroCodeApp? = instance
    }
}
