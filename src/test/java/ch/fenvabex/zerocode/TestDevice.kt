package ch.fenvabex.zerocode

import android.app.AppOpsManager
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * Gives Robolectric's device the shared storage a phone has (it has none until a dir is added) and
 * sets the app's all-files access, the app op MANAGE_EXTERNAL_STORAGE.
 */
fun setAllFilesAccess(granted: Boolean) {
    val app = ApplicationProvider.getApplicationContext<ZeroCodeApp>()
    ShadowEnvironment.addExternalDir("sdcard")
    val mode = if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED
    shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, mode)
}
