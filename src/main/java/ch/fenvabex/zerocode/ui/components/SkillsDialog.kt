/*
 * Shows a dialog that loads the skills for an optional chat through SkillManager and lists each
 * one with an on/off switch. A spinner is shown until the first fetch finishes. Flipping a switch
 * first awaits SkillManager.toggleSkill and only then rewrites the local list, so the switch
 * reflects the new state without another fetch.
 */
package ch.fenvabex.zerocode.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import ch.fenvabex.zerocode.agent.SkillItem
import ch.fenvabex.zerocode.agent.SkillManager
import ch.fenvabex.zerocode.ui.theme.borderDark
import ch.fenvabex.zerocode.ui.theme.darkSurfaceElevated
import kotlinx.coroutines.launch

@Composable
fun SkillsDialog(chatId: String? = null, onDismiss: () -> Unit) {
    // The remembered holders survive recomposition but are rebuilt when the dialog leaves
    // composition, so each opening starts empty and fetches again.
    val skills = remember { mutableStateOf<List<SkillItem>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val coroutineScope = rememberCoroutineScope()

    // Keyed on Unit, so this runs once per time the dialog enters composition; a later change of
    // chatId does not refetch, and the fetch is cancelled if the dialog closes first.
    LaunchedEffect(Unit) {
        isLoading.value = true
        skills.value = SkillManager.fetchAllSkills(chatId)
        isLoading.value = false
    }

    Dialog(onDismissRequest = onDismiss) {
        // The 85% height cap keeps the dialog from filling the window, and the border uses the
        // same 20dp shape so the outline follows the clipped corners.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.85f)
                .border(1.dp, borderDark, RoundedCornerShape(20.dp)),
            shape = RoundedCornerShape(20.dp),
            color = darkSurfaceElevated
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "Skills", modifier = Modifier.weight(1f))
                    TextButton(onClick = onDismiss) {
                        Text(text = "Close")
                    }
                }
                if (isLoading.value) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Keys let Compose keep each row's identity when the list is replaced
                        // after a toggle; LazyColumn rejects duplicate keys, so skill ids must be
                        // unique.
                        items(skills.value, key = { it.id }) { skill ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(text = skill.name, modifier = Modifier.weight(1f))
                                Switch(
                                    checked = skill.isEnabled,
                                    onCheckedChange = { isChecked ->
                                        coroutineScope.launch {
                                            // The switch's checked value comes only from
                                            // skill.isEnabled, so it keeps its old position until
                                            // this call returns; if the call throws, the list
                                            // below is not updated.
                                            SkillManager.toggleSkill(skill, isChecked, chatId)
                                            // Mirror the new state in the local list
                                            skills.value = skills.value.map {
                                                // Only the row with the matching id gets a copy,
                                                // e.g. switching id "a" on changes that item alone
                                                // and keeps every other item as is.
                                                if (it.id == skill.id) it.copy(isEnabled = isChecked) else it
                                            }
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
