/*
 * Lays out the model picker's body: a header with Close, a search field bound to searchQueryState,
 * a spinner while isLoadingRemote, and a scrolling list. The caller works out filteredModels and
 * isCustomInput from the query. This composable only writes the query back and reports a choice.
 * Any row, custom or listed, calls onModelSelected and then onDismiss.
 */
package ch.fenvabex.zerocode.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ModelPickerDialogContent(
    isCustomInput: Boolean,
    onModelSelected: (String) -> Unit,
    onDismiss: () -> Unit,
    filteredModels: List<FenvaBexModel>,
    currentModel: String,
    isLoadingRemote: Boolean,
    modelListState: MutableState<List<FenvaBexModel>>,
    searchQueryState: MutableState<String>
) {
    // Selection runs before dismissal, so the caller's model is set before its dialog flag is
    // cleared.
    val choose = { id: String ->
        onModelSelected(id)
        onDismiss()
    }
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) takes the free width, pushing Close to the right edge.
            Text(text = "Choose model", modifier = Modifier.weight(1f))
            TextButton(onClick = onDismiss) {
                Text(text = "Close")
            }
        }
        OutlinedTextField(
            value = searchQueryState.value,
            onValueChange = { searchQueryState.value = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text(text = "Search or enter a model id") }
        )
        if (isLoadingRemote) {
            CircularProgressIndicator(modifier = Modifier.padding(8.dp).align(Alignment.CenterHorizontally))
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            if (isCustomInput) {
                item {
                    // Trimmed at composition, so a query of " my/own-model " selects
                    // "my/own-model".
                    val customId = searchQueryState.value.trim()
                    Text(
                        text = "Use custom model: $customId",
                        modifier = Modifier.fillMaxWidth().clickable { choose(customId) }.padding(vertical = 12.dp)
                    )
                }
            }
            items(filteredModels) { model ->
                Column(modifier = Modifier.fillMaxWidth().clickable { choose(model.id) }.padding(vertical = 8.dp)) {
                    // The check mark needs an exact id match with currentModel; the name is not
                    // compared.
                    Text(text = if (model.id == currentModel) "✓ ${model.name}" else model.name)
                    // listOfNotNull drops a null tier, so provider "p" with price label "free" and
                    // no tier shows "p · free".
                    Text(text = listOfNotNull(model.provider, model.priceLabel, model.tier).joinToString(" · "))
                }
            }
        }
    }
}
