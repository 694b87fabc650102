/*
 * Shows the main screen: the current model id, buttons that open the model picker and the skills
 * dialog, and, while the emergency stop is on, a notice with a Reset button. On creation it asks
 * for all-files access when FileOperator reports it missing. Every key event goes first to the
 * killswitch's combo tracker. The key-down that completes the volume combo triggers the
 * killswitch, is consumed, and sets killswitchActive, which recomposes the screen to show the
 * notice.
 */
package ch.fenvabex.zerocode

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ch.fenvabex.zerocode.core.EmergencyKillswitch
import ch.fenvabex.zerocode.core.FileOperator
import ch.fenvabex.zerocode.ui.components.ModelPickerDialog
import ch.fenvabex.zerocode.ui.components.SkillsDialog

class MainActivity : ComponentActivity() {
    // EmergencyKillswitch.isActive as screen state, updated where this activity triggers or resets it.
    private var killswitchActive by mutableStateOf(EmergencyKillswitch.isActive)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked on every onCreate, so each recreation without access opens the settings request
        // again.
        if (!FileOperator.hasAllFilesAccess()) {
            FileOperator.requestManageAllFilesAccess(this)
        }
        setContent {
            // rememberSaveable keeps the chosen model across activity recreation. The two dialog
            // flags use plain remember, so a recreated screen starts with both dialogs closed.
            var currentModel by rememberSaveable { mutableStateOf("fenvabex:free") }
            var showModelPicker by remember { mutableStateOf(false) }
            var showSkills by remember { mutableStateOf(false) }
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(text = currentModel)
                        Button(onClick = { showModelPicker = true }) {
                            Text(text = "Change model")
                        }
                        Button(onClick = { showSkills = true }) {
                            Text(text = "Skills")
                        }
                        if (killswitchActive) {
                            Text(text = "Emergency Stop active")
                            // Reads isActive back after reset instead of writing false, so the
                            // notice hides only once the killswitch reports itself off.
                            Button(onClick = {
                                EmergencyKillswitch.reset()
                                killswitchActive = EmergencyKillswitch.isActive
                            }) {
                                Text(text = "Reset")
                            }
                        }
                    }
                    // A choice in the picker writes currentModel, and dismissal only clears the
                    // flag that shows the dialog.
                    if (showModelPicker) {
                        ModelPickerDialog(
                            currentModel = currentModel,
                            onModelSelected = { currentModel = it },
                            onDismiss = { showModelPicker = false }
                        )
                    }
                    if (showSkills) {
                        SkillsDialog(onDismiss = { showSkills = false })
                    }
                }
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The tracker sees every event, key-ups too, so it knows when a volume key is released.
        // Only the key-down that completes the combo is consumed; every other event, including the
        // first volume key, reaches super.
        if (EmergencyKillswitch.comboTracker.onKeyEvent(event)) {
            EmergencyKillswitch.trigger(this)
            killswitchActive = true
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
