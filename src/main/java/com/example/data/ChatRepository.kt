/*
 * Wraps the chat endpoints as suspend functions returning Result, with one instance per process.
 * Every public call goes through call, which runs the request on the IO dispatcher, turns an HTTP
 * error into an exception carrying the server's message, and passes the body text to a parser.
 * fetchSessions also sums unread counts into unreadTotal, so any screen observing that flow
 * updates each time the session list is fetched.
 */
package com.example.data

import android.content.Context
import com.example.data.remote.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response

/**
 * 站内聊天：会话列表、消息收发与删除。未读总数由会话列表汇总（服务端没有单独的未读接口）。
 */
class ChatRepository private constructor(context: Context) {

    companion object {
        /**
         * Volatile plus the second null check inside synchronized means only one instance is
         * created, even when threads race on first use.
         */
        @Volatile
        private var instance: ChatRepository? = null

        fun getInstance(context: Context): ChatRepository =
            instance ?: synchronized(this) {
                // Only the application context is kept, so passing an Activity does not keep it
                // alive.
                instance ?: ChatRepository(context.applicationContext).also { instance = it }
            }
    }

    /**
     * ApiClient is resolved once, but apiService is read on every request, so calls follow a
     * changed server address.
     */
    private val apiClient = ApiClient.getInstance(context)

    private val _unreadTotal = MutableStateFlow(0)
    val unreadTotal: StateFlow<Int> = _unreadTotal.asStateFlow()

    /**
     * Missing fields become empty strings, false or 0 through the opt calls; a blank remark is
     * stored as null.
     */
    suspend fun fetchSessions(): Result<List<ChatSession>> = call({ apiClient.apiService.getChatSessions() }) { raw ->
        val sessions = listIn(raw, "sessions").map { o ->
            ChatSession(
                userId = o.optString("user_id"),
                username = o.optString("username"),
                remark = o.optString("remark").ifBlank { null },
                isAdmin = o.optBoolean("is_admin"),
                lastMessage = o.optString("last_message"),
                lastTime = o.optString("last_time"),
                unreadCount = o.optInt("unread_count")
            )
        }
        // Only a successful fetch updates the total; on failure call throws before parsing, so the
        // previous total stays.
        _unreadTotal.value = sessions.sumOf { it.unreadCount }
        sessions
    }

    /**
     * The Result is discarded; the only effect is the unreadTotal update done inside
     * fetchSessions.
     */
    suspend fun refreshUnreadCount() {
        fetchSessions()
    }

    /** 与某个用户的消息，最新的在前。 */
    suspend fun fetchMessages(partnerId: String): Result<List<ChatMessage>> =
        call({ apiClient.apiService.getChatMessages(partnerId) }) { raw ->
            listIn(raw, "messages").map(::parseMessage).sortedByDescending { it.id.toLongOrNull() ?: 0L }
        }

    /**
     * partnerId goes through mediaIdToJsonValue before it is put into the body.
     */
    suspend fun sendMessage(partnerId: String, text: String): Result<ChatMessage> =
        call({ apiClient.apiService.sendChatMessage(mapOf("user_id" to mediaIdToJsonValue(partnerId), "content" to text)) }) { raw ->
            val root = JSONObject(raw)
            // If the reply has no data object, the root itself is read as the message.
            parseMessage(root.optJSONObject("data") ?: root)
        }

    /**
     * The body is not parsed; success means only that the status was 2xx.
     */
    suspend fun deleteSession(userId: String): Result<Unit> =
        call({ apiClient.apiService.deleteChatSession(userId) }) { }

    /**
     * Like deleteSession, success depends only on the HTTP status.
     */
    suspend fun deleteMessage(messageId: String): Result<Unit> =
        call({ apiClient.apiService.deleteChatMessage(messageId) }) { }

    /**
     * Everything runs inside runCatching, so network exceptions, error statuses and parser
     * exceptions all come back as Result.failure instead of being thrown to the caller.
     */
    private suspend fun <T> call(request: suspend () -> Response<ResponseBody>, parse: (String) -> T): Result<T> =
        withContext(Dispatchers.IO) {
            runCatching {
                val response = request()
                // On failure the error body is read instead, so the server's message can be passed
                // on.
                val raw = (if (response.isSuccessful) response.body() else response.errorBody())?.string().orEmpty()
                if (!response.isSuccessful) {
                    val message = runCatching { JSONObject(raw).optString("message") }.getOrNull()
                    // A non-JSON or message-less error body gives text built from the status code,
                    // such as "HTTP 404".
                    throw Exception(message?.ifBlank { null } ?: "HTTP ${response.code()}")
                }
                // The parser also runs on the IO dispatcher, inside the same runCatching.
                parse(raw)
            }
        }

    /** A JSON array at the root, or under data / the given key (also inside data). */
    private fun listIn(raw: String, key: String): List<JSONObject> {
        val text = raw.trim()
        // Tries, in order: a root array, root.data as an array, root[key], then data[key];
        // anything else gives an empty list. Text that is not JSON throws here and becomes a
        // failed Result. E.g. {"data":{"sessions":[...]}} is found by the last branch.
        val array = if (text.startsWith("[")) JSONArray(text) else JSONObject(text).let { root ->
            root.optJSONArray("data") ?: root.optJSONArray(key)
                ?: root.optJSONObject("data")?.optJSONArray(key) ?: JSONArray()
        }
        // Elements that are not objects are skipped.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    /**
     * A missing id gives an empty string, which fetchMessages sorts as 0, so such messages come
     * last.
     */
    private fun parseMessage(o: JSONObject) = ChatMessage(
        id = o.optString("id"),
        senderId = o.optString("sender_id"),
        content = o.optString("content"),
        createdAt = o.optString("created_at"),
        isSelf = o.optBoolean("is_self")
    )
}
