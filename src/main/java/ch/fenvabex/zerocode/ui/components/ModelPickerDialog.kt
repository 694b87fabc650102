/*
 * Shows a dialog for choosing a model. It starts from a built-in one-entry list and swaps in the
 * list from the configured gateway's /api/models endpoint when that fetch returns at least one
 * entry. fetchRemoteModels runs a blocking request on the IO dispatcher, accepts either a bare
 * JSON array or an object holding a "models" array, and turns each usable entry into a
 * FenvaBexModel with a price label. ModelPickerDialog keeps the search query and model list as
 * state, filters the list by the query, and hands both state holders to ModelPickerDialogContent.
 */
package ch.fenvabex.zerocode.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import ch.fenvabex.zerocode.core.SetupManager
import ch.fenvabex.zerocode.ui.theme.borderDark
import ch.fenvabex.zerocode.ui.theme.darkSurfaceElevated
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fallback list that stays in place when the gateway is blank, the fetch throws, or it returns no
 * models.
 */
private val DEFAULT_MODELS = listOf(
    FenvaBexModel("fenvabex:free", "Auto (Free)", "FenvaBex Router", "free · free", "Auto", true)
)

/**
 * Blocking call, so the caller wraps it in Dispatchers.IO; it throws on network or JSON errors and
 * returns an empty list on a non-success status or a missing body.
 */
private fun fetchRemoteModels(gateway: String, token: String): List<FenvaBexModel> {
    val client = okhttp3.OkHttpClient()
    val cleanGw = gateway.trimEnd('/')
    val reqBuilder = okhttp3.Request.Builder()
        .url("$cleanGw/api/models")
        
    // With a blank token the request goes out without an Authorization header.
    if (token.isNotBlank()) {
        reqBuilder.addHeader("Authorization", "Bearer $token")
    }
    
    client.newCall(reqBuilder.build()).execute().use { response ->
        if (!response.isSuccessful) return emptyList()
        val body = response.body?.string() ?: return emptyList()
        val models = mutableListOf<FenvaBexModel>()
        // An object body without a "models" key yields an empty array and so an empty result.
        val jsonArray = if (body.trim().startsWith("[")) {
            org.json.JSONArray(body)
        } else {
            val json = org.json.JSONObject(body)
            json.optJSONArray("models") ?: org.json.JSONArray()
        }
        
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.optJSONObject(i) ?: continue
            val id = obj.optString("id", "")
            if (id.isBlank()) continue
            
            // Skip models that declare output modalities without text
            val outputModalities = obj.optJSONArray("output_modalities")
            // A missing or empty output_modalities array counts as text-capable; only a non-empty
            // array without "text" skips the model.
            if (outputModalities != null && outputModalities.length() > 0) {
                var isTextSupported = false
                for (j in 0 until outputModalities.length()) {
                    if (outputModalities.optString(j) == "text") {
                        isTextSupported = true
                        break
                    }
                }
                if (!isTextSupported) continue
            }
            
            val name = obj.optString("name", id)
            val tier = if (obj.has("tier")) obj.getString("tier") else null
            
            var priceLabel = "pay-per-token"
            // NaN marks a missing price. Prices are per token and shown per million: 0.0000025
            // becomes "$2.50/M" and 0.0 becomes "free".
            val promptPrice = obj.optDouble("prompt_price", Double.NaN)
            val completionPrice = obj.optDouble("completion_price", Double.NaN)
            if (!promptPrice.isNaN() && !completionPrice.isNaN()) {
                val promptText = if (promptPrice == 0.0) "free" else "$" + String.format(java.util.Locale.US, "%.2f", promptPrice * 1_000_000) + "/M"
                val completionText = if (completionPrice == 0.0) "free" else "$" + String.format(java.util.Locale.US, "%.2f", completionPrice * 1_000_000) + "/M"
                priceLabel = "$promptText · $completionText"
            } else {
                // If either price is missing, the "pricing" string is used, or "pay-per-token"
                // when that is absent too.
                priceLabel = obj.optString("pricing", "pay-per-token")
            }
            
            // The provider is the id part before the first '/'. An id without a slash gets
            // "FenvaBex".
            val provider = id.substringBefore('/', "FenvaBex")
            val supportsTools = obj.optBoolean("supports_tools", false)
            // A model without tool support gets a suffix, e.g. "free · free · ohne Werkzeuge".
            val finalPrice = if (supportsTools) priceLabel else priceLabel + " · ohne Werkzeuge"
            // The sixth argument is true only for the ids "fenvabex:free" and
            // "fenvabex/free-auto".
            models.add(FenvaBexModel(id, name, provider, finalPrice, tier, id == "fenvabex:free" || id == "fenvabex/free-auto", supportsTools))
        }
        return models
    }
}

@Composable
fun ModelPickerDialog(
    currentModel: String,
    onModelSelected: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The holders themselves are kept, not just their values, so ModelPickerDialogContent can read
    // and write the same query and list.
    val searchQueryState = remember { mutableStateOf("") }
    val searchQuery by searchQueryState
    val modelListState = remember { mutableStateOf(DEFAULT_MODELS) }
    var modelList by modelListState
    var isLoadingRemote by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    // Automatically fetch on first composition
    LaunchedEffect(Unit) {
        val gateway = SetupManager.getGateway()
        val token = SetupManager.authToken
        if (gateway.isNotBlank()) {
            coroutineScope.launch {
                isLoadingRemote = true
                try {
                    val fetched = withContext(Dispatchers.IO) { fetchRemoteModels(gateway, token) }
                    // An empty result leaves the current list, so the default entry remains
                    // selectable.
                    if (fetched.isNotEmpty()) {
                        modelList = fetched
                    }
                } catch (e: Exception) {
                    // Keep the current list when the gateway cannot be reached
                } finally {
                    // The loading flag is cleared whether the fetch succeeded, returned nothing,
                    // or threw.
                    isLoadingRemote = false
                }
            }
        }
    }

    // Recomputed only when the query or list changes. The query is trimmed and lowercased and
    // matched as a substring of name, id, provider or tier; "free" matches the default entry.
    val filteredModels = remember(searchQuery, modelList) {
        if (searchQuery.isBlank()) modelList
        else {
            val q = searchQuery.trim().lowercase()
            modelList.filter { m -> 
                m.name.lowercase().contains(q) || 
                m.id.lowercase().contains(q) || 
                m.provider.lowercase().contains(q) ||
                (m.tier?.lowercase()?.contains(q) == true)
            }
        }
    }

    // True for a non-blank query that no filtered id equals ignoring case, e.g. "my/model" when no
    // such id is listed.
    val isCustomInput = searchQuery.isNotBlank() && filteredModels.none { it.id.equals(searchQuery.trim(), ignoreCase = true) }

    // The surface takes the full width and 85% of the available height.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.85f)
                .border(1.dp, borderDark, RoundedCornerShape(20.dp)),
            shape = RoundedCornerShape(20.dp),
            color = darkSurfaceElevated
        ) {
            ModelPickerDialogContent(
                isCustomInput = isCustomInput,
                onModelSelected = onModelSelected,
                onDismiss = onDismiss,
                filteredModels = filteredModels,
                currentModel = currentModel,
                isLoadingRemote = isLoadingRemote,
                modelListState = modelListState,
                searchQueryState = searchQueryState
            )
        }
    }
}
