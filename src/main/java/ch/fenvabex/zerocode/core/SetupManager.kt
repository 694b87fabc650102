package ch.fenvabex.zerocode.core

import android.content.Context
import android.content.SharedPreferences

import ch.fenvabex.zerocode.ZeroCodeApp

/**
 * The gateway setup, read from the app's SharedPreferences file "zerocode_setup" (keys "gateway"
 * and "auth_token"); each is blank while not set up.
 */
public object SetupManager {
    private const val PREFS_NAME = "zerocode_setup"

    private fun prefs(): SharedPreferences? =
        ZeroCodeApp.getInstanceOrNull()?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    public fun getGateway(): String = prefs()?.getString("gateway", null).orEmpty()

    public val authToken: String
        get() = prefs()?.getString("auth_token", null).orEmpty()
}
