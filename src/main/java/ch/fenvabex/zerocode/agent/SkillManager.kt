/*
 * Talks to the gateway's skills endpoint on the IO dispatcher: fetchAllSkills reads the list with
 * a GET, and toggleSkill POSTs one skill's new state. Both rebuild the URL and the bearer header
 * from SetupManager on each call. A blank gateway makes both return without sending a request.
 */
package ch.fenvabex.zerocode.agent

import android.util.Log
import ch.fenvabex.zerocode.core.SetupManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The gateway's skills (SetupManager's gateway and token), switched on or off per chat when a chat
 * id is given. A failure is logged; fetching then gives an empty list.
 */
object SkillManager {
    private const val TAG = "SkillManager"
    private val client = OkHttpClient()

    /**
     * Returns the builder so each caller picks the method. The header is added only for a
     * non-blank token, so an unset token sends no Authorization at all.
     */
    private fun request(url: HttpUrl): Request.Builder {
        val builder = Request.Builder().url(url)
        val token = SetupManager.authToken
        if (token.isNotBlank()) {
            builder.addHeader("Authorization", "Bearer $token")
        }
        return builder
    }

    private fun skillsUrl(): HttpUrl? {
        val gateway = SetupManager.getGateway()
        return if (gateway.isBlank()) null else "${gateway.trimEnd('/')}/api/skills".toHttpUrl()
    }

    /**
     * Entries that are not objects or that have a blank id are dropped. A missing name falls back
     * to the id and a missing enabled to false, so {"id":"web"} becomes SkillItem("web", "web",
     * false).
     */
    suspend fun fetchAllSkills(chatId: String?): List<SkillItem> = withContext(Dispatchers.IO) {
        try {
            val base = skillsUrl() ?: return@withContext emptyList()
            val url = if (chatId == null) base else base.newBuilder().addQueryParameter("chat_id", chatId).build()
            client.newCall(request(url).build()).execute().use { response ->
                val body = response.body?.string()
                // A non-2xx status gives an empty list even when its body lists skills.
                if (!response.isSuccessful || body == null) return@withContext emptyList()
                // A bare array, or an object with a "skills" array, as the models answer.
                val array = if (body.trim().startsWith("[")) JSONArray(body) else JSONObject(body).optJSONArray("skills") ?: JSONArray()
                (0 until array.length()).mapNotNull { array.optJSONObject(it) }
                    .filter { it.optString("id").isNotBlank() }
                    .map { SkillItem(it.getString("id"), it.optString("name", it.getString("id")), it.optBoolean("enabled", false)) }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed fetching skills", e)
            emptyList()
        }
    }

    suspend fun toggleSkill(skill: SkillItem, enabled: Boolean, chatId: String?) {
        withContext(Dispatchers.IO) {
            try {
                val base = skillsUrl() ?: return@withContext
                // chat_id is always sent; JSONObject.NULL writes it as JSON null, giving
                // {"enabled":true,"chat_id":null} when no chat is given.
                val json = JSONObject().put("enabled", enabled).put("chat_id", chatId ?: JSONObject.NULL)
                // The id becomes one encoded path segment, so skill "web" posts to
                // /api/skills/web.
                val url = base.newBuilder().addPathSegment(skill.id).build()
                val post = request(url).post(json.toString().toRequestBody("application/json".toMediaType())).build()
                // A refused or failed switch is only logged; toggleSkill returns normally either
                // way, so the caller cannot tell it from success.
                client.newCall(post).execute().use { response ->
                    if (!response.isSuccessful) Log.w(TAG, "Gateway refused switching skill ${skill.id}: ${response.code}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed switching skill ${skill.id}", e)
            }
        }
    }
}
