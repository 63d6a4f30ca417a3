/*
 * Backs the profile screen by exposing profile, app-lock, unread-count, thumbnail warm-up and
 * cache-size state as StateFlows, and runs account actions on viewModelScope. On construction it
 * publishes a provisional profile built from the cached username and role or the access-token
 * role, then replaces it with the server profile and writes that result back to the cache. The
 * cache-size flows are filled only by refreshCacheSize, so they read 0 until a refresh runs. Both
 * clear methods and the warm-up completion callback call that refresh. Profile and password
 * failures reach the UI as text, either in the error field or through a callback message.
 */
package com.example.ui.screens.profile

import android.app.Application
import android.util.Base64
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.ChatRepository
import com.example.data.HeartbeatManager
import com.example.data.MediaRepository
import com.example.data.local.PrefManager
import com.example.data.local.ThumbnailWarmUpManager
import com.example.data.local.ThumbnailWarmUpState
import com.example.data.remote.ApiClient
import com.example.data.remote.ChangePasswordRequest
import com.example.media.LocalThumbnailManager
import com.example.player.CacheConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * ProfileScreen 状态管理器，负责资料加载、角色判断与账户相关动作。
 *
 * 角色来源统一遵循以下优先级：
 * 1. 先使用服务端接口返回的 role 字段。
 * 2. 若服务端角色为空，再使用上一次成功拉取资料时缓存的角色。
 * 3. 若缓存角色为空，再解析 JWT payload 作为最终兜底。
 */
class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    /** 本地偏好设置，保存 token、锁屏 PIN 与资料缓存。 */
    private val prefManager = PrefManager(application)

    /** API 客户端，用于拉取用户资料与修改密码。 */
    private val apiClient = ApiClient.getInstance(application)

    /** 会话仓库，用于刷新和提供未读总数。 */
    private val chatRepository = ChatRepository.getInstance(application)

    /** 本地缩略图管理器，负责展示和删除本地视频缩略图缓存。 */
    internal val thumbnailManager = LocalThumbnailManager.getInstance(application)

    private val mediaRepository = MediaRepository(application)

    /** 暴露全局缩略图预热状态，供进度对话框观察。 */
    val warmUpState: StateFlow<ThumbnailWarmUpState> = ThumbnailWarmUpManager.state

    /**
     * Sum of the two sizes below. Like them, it is written only by refreshCacheSize.
     */
    private val _cacheSizeBytes = MutableStateFlow(0L)

    /** 当前本地缓存占用总字节数；缓存为空时为 0。 */
    val cacheSizeBytes: StateFlow<Long> = _cacheSizeBytes.asStateFlow()

    private val _thumbnailCacheSizeBytes = MutableStateFlow(0L)

    /** 本地缩略图缓存占用字节数；给“设置 -> 缩略图”分组单独展示。 */
    val thumbnailCacheSizeBytes: StateFlow<Long> = _thumbnailCacheSizeBytes.asStateFlow()

    private val _playbackCacheSizeBytes = MutableStateFlow(0L)

    /**
     * 视频播放器媒体缓存占用字节数；给“设置 -> 视频播放”分组单独展示。
     * 计算失败时为 0。
     */
    val playbackCacheSizeBytes: StateFlow<Long> = _playbackCacheSizeBytes.asStateFlow()

    /**
     * 计算缩略图缓存大小；出现异常时用 0 替代。
     */
    private fun computeThumbnailCacheSize(): Long {
        // runCatching turns a failed size walk into 0, so an unreadable cache shows as empty and
        // does not abort the refresh.
        return runCatching { thumbnailManager.thumbnailCacheSizeBytes() }
            .getOrDefault(0L)
    }

    /**
     * 计算视频播放器缓存大小；出现异常时用 0 替代。
     */
    private fun computePlaybackCacheSize(): Long {
        return runCatching { CacheConfig.cacheSizeBytes(getApplication()) }
            .getOrDefault(0L)
    }

    /**
     * Recompute cache sizes. Runs the actual disk walk on
     * [Dispatchers.IO]; failures of the size calls count as 0.
     */
    fun refreshCacheSize() {
        viewModelScope.launch {
            // Both sizes are measured in one IO block and returned as a pair, and the flows are
            // then set after switching back. For example, 3 MB of thumbnails and 40 MB of playback
            // cache give a total of 43 MB.
            val (thumb, play) = withContext(Dispatchers.IO) {
                computeThumbnailCacheSize() to computePlaybackCacheSize()
            }
            _thumbnailCacheSizeBytes.value = thumb
            _playbackCacheSizeBytes.value = play
            _cacheSizeBytes.value = thumb + play
        }
    }

    /** Clear all cached playback media. Invokes [onResult] with bytes freed. */
    fun clearPlaybackCache(onResult: (Long) -> Unit = {}) {
        viewModelScope.launch {
            val freed = withContext(Dispatchers.IO) {
                // Freed bytes are measured as before minus after, not reported by the clear call.
                // If the before-read failed as 0 and the after-read gives 5 MB, the difference is
                // -5 MB, which coerceAtLeast reports as 0.
                val before = computePlaybackCacheSize()
                // A failing clear is swallowed, and the caller then sees 0 or whatever partial
                // amount the sizes show.
                runCatching { CacheConfig.clearCache(getApplication()) }
                val after = computePlaybackCacheSize()
                (before - after).coerceAtLeast(0L)
            }
            // refreshCacheSize launches its own coroutine, so onResult runs before the size flows
            // show the new values.
            refreshCacheSize()
            onResult(freed)
        }
    }

    /** Clear all local thumbnails. Invokes [onResult] with bytes freed. */
    fun clearThumbnailCache(onResult: (Long) -> Unit = {}) {
        viewModelScope.launch {
            val freed = withContext(Dispatchers.IO) {
                // Uses the same before/after measurement as clearPlaybackCache, applied to the
                // thumbnail cache.
                val before = computeThumbnailCacheSize()
                runCatching { thumbnailManager.clearThumbnailCache() }
                val after = computeThumbnailCacheSize()
                (before - after).coerceAtLeast(0L)
            }
            refreshCacheSize()
            onResult(freed)
        }
    }

    /**
     * 触发全局缩略图预热；回调时刷新缓存大小。
     */
    fun startWarmUp() {
        // Progress is not returned here; the UI follows it through warmUpState, and the lambda
        // only re-measures the caches.
        ThumbnailWarmUpManager.start(getApplication()) {
            refreshCacheSize()
        }
    }

    /**
     * 用户主动取消缩略图预热。
     */
    fun cancelWarmUp() {
        ThumbnailWarmUpManager.stop()
    }

    /** 用户确认预热已结束。 */
    fun acknowledgeWarmUpFinished() {
        ThumbnailWarmUpManager.acknowledgeFinished()
    }



    /** 用户资料页当前展示的状态快照。 */
    private val _profileState = MutableStateFlow(UserProfileUiModel())

    /** 暴露给 UI 的资料状态流。 */
    val profileState: StateFlow<UserProfileUiModel> = _profileState.asStateFlow()

    /** 控制“设置应用锁屏”入口是否展示已启用状态。 */
    private val _hasAppLock = MutableStateFlow(prefManager.hasAppLock())

    /** 当前是否已启用应用级锁屏。 */
    val hasAppLock: StateFlow<Boolean> = _hasAppLock.asStateFlow()

    /** 全局未读总数。 */
    val unreadTotal: StateFlow<Int> = chatRepository.unreadTotal

    /**
     * Runs after the property initializers above it, so prefManager and _profileState already
     * exist when loadUserProfile writes to them.
     */
    init {
        Log.d("ProfileViewModel", "[INIT] prefManager.getCachedRole() = '${prefManager.getCachedRole()}', cachedUsername = '${prefManager.getCachedUsername()}'")
        loadUserProfile()
        refreshUnreadCount()
    }

    override fun onCleared() {
        super.onCleared()
    }

    /**
     * 刷新会话仓库维护的未读总数。
     */
    fun refreshUnreadCount() {
        // Fire-and-forget: the new count arrives through unreadTotal, which is the repository's
        // own flow.
        viewModelScope.launch {
            chatRepository.refreshUnreadCount()
        }
    }

    /**
     * 首次进入资料页时的异步加载逻辑。
     *
     * 展示策略：
     * 1. 先从缓存/JWT 构建初始 UI 状态，并标记 `isLoading = true`，让页面立即展示权限项。
     * 2. 再异步请求服务端资料接口，成功后用最新值覆盖展示并刷新缓存。
     * 3. 请求失败时，保留已有缓存/JWT 兜底结果并写入错误文案。
     */
    fun loadUserProfile() {
        val cachedUsernameRaw = prefManager.getCachedUsername()
        val cachedRoleRaw = prefManager.getCachedRole()
        val tokenRole = prefManager.getAccessToken()?.let { extractRoleFromJwt(it) }
        // The elvis falls back to the token role only when the cached role is null.
        val initialRole = cachedRoleRaw ?: tokenRole
        // A username of "admin" in any letter case also marks admin, regardless of role. For
        // example, cached username "ADMIN" with cached role "user" gives initialIsAdmin = true.
        val isAdminByUsername = !cachedUsernameRaw.isNullOrBlank() && cachedUsernameRaw.equals("admin", ignoreCase = true)
        val initialIsAdmin = initialRole.equals("admin", ignoreCase = true) || isAdminByUsername
        Log.d("ProfileViewModel", "[LOAD] cachedRole = '$cachedRoleRaw', tokenRole = '$tokenRole', cachedIsAdmin = $initialIsAdmin")
        // Published before the network call so the screen can render at once. isLoading stays true
        // until one of the three outcomes below clears it.
        _profileState.value = UserProfileUiModel(
            username = cachedUsernameRaw ?: "暂无内容",
            role = initialRole,
            isAdmin = initialIsAdmin,
            isLoading = true
        )
        viewModelScope.launch {
            try {
                val response = apiClient.apiService.getUserProfile()
                val profile = response.body()
                if (response.isSuccessful && profile != null) {
                    // Top-level fields are preferred over the nested data object, and the cached
                    // name is kept when the server sends none.
                    val fetchedNickname = profile.username
                        ?: profile.data?.username
                        ?: profile.data?.nickname
                        ?: cachedUsernameRaw ?: "暂无内容"
                    val fetchedAvatar = profile.avatar ?: profile.data?.avatar
                    // Only the first entry of a roles list is used. If the server sends no role at
                    // all, the provisional role from cache or token carries over.
                    val rawRole = profile.role
                        ?: profile.data?.role
                        ?: profile.roles?.firstOrNull()
                        ?: profile.data?.roles?.firstOrNull()
                        ?: initialRole
                    // Any one signal marks admin. For example, role "editor" with nickname "admin"
                    // gives isAdmin = true while the role stays "editor".
                    val isAdmin = profile.isAdmin == true || (profile.data?.isAdmin == true)
                        || rawRole.equals("admin", ignoreCase = true)
                        || fetchedNickname.equals("admin", ignoreCase = true)
                    // The role becomes "admin" only when admin was inferred and no role string
                    // exists, so a named role is never overwritten.
                    val resolvedRole = if (isAdmin && rawRole.isNullOrBlank()) "admin" else rawRole
                    Log.d("ProfileViewModel", "[API SUCCESS] HTTP ${response.code()}, rawRole = '$rawRole', isAdmin = $isAdmin, finalRole = '$resolvedRole'")
                    // Refreshes the cache that the next loadUserProfile reads first for its
                    // provisional state.
                    prefManager.saveCachedProfile(fetchedNickname, resolvedRole)
                    _profileState.value = UserProfileUiModel(
                        username = fetchedNickname,
                        avatarUrl = fetchedAvatar,
                        role = resolvedRole,
                        isAdmin = isAdmin,
                        isLoading = false
                    )
                } else {
                    Log.w("ProfileViewModel", "[API FAIL] HTTP ${response.code()}, errorBody = ${response.errorBody()?.string()}")
                    // copy keeps the provisional username, role and isAdmin from cache or token,
                    // so a failure only ends loading and sets the error.
                    _profileState.value = _profileState.value.copy(
                        isLoading = false,
                        error = "暂无内容"
                    )
                }
            } catch (e: Exception) {
                Log.e("ProfileViewModel", "[API ERROR] getUserProfile exception: ${e.message}", e)
                // Any thrown exception, including network failure, ends the same way as a non-2xx
                // response.
                _profileState.value = _profileState.value.copy(
                    isLoading = false,
                    error = "暂无内容"
                )
            }
        }
    }

    /**
     * 从 JWT payload 中提取角色信息，不校验签名。
     */
    private fun extractRoleFromJwt(token: String): String? {
        return try {
            // A JWT is header.payload.signature, and only the second segment is decoded. Fewer
            // than two segments means no role.
            val parts = token.split(".")
            if (parts.size < 2) return null
            val payloadJson = String(
                Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP),
                Charsets.UTF_8
            )
            val payload = JSONObject(payloadJson)
            // The user object is taken from "user", or from "userInfo" only when "user" is absent
            // or not an object.
            val user = payload.optJSONObject("user") ?: payload.optJSONObject("userInfo")
            // optString returns an empty string for missing keys, and takeIf turns blanks into
            // null so the chain moves on. For example, {"user":{"isAdmin":true}} passes every role
            // lookup and yields "admin" from the flag check.
            payload.optString("role").takeIf { it.isNotBlank() }
                ?: payload.optString("user_role").takeIf { it.isNotBlank() }
                ?: user?.optString("role")?.takeIf { it.isNotBlank() }
                ?: user?.optString("user_role")?.takeIf { it.isNotBlank() }
                ?: if (payload.optBoolean("is_admin", false) || payload.optBoolean("isAdmin", false)
                    || user?.optBoolean("is_admin", false) == true || user?.optBoolean("isAdmin", false) == true) "admin" else null
        } catch (e: Exception) {
            // Malformed base64 or JSON yields null, the same as a token with no role.
            null
        }
    }

    /**
     * 保存 PIN，并立即同步“应用锁屏”入口状态。
     *
     * @param pin 用户确认后的 PIN。
     */
    fun saveAppLockPin(pin: String) {
        prefManager.setAppLockPin(pin)
        // The flow is set directly rather than read back from prefs, so the entry updates at once.
        _hasAppLock.value = true
    }

    /**
     * 清除应用锁屏 PIN，恢复默认无锁状态。
     */
    fun removeAppLockPin() {
        prefManager.setAppLockPin(null)
        // The flow is set directly here too, matching saveAppLockPin.
        _hasAppLock.value = false
    }

    /**
     * 登出时清除本地 token，并停止心跳上报。
     */
    fun logout() {
        prefManager.clearTokens()
        HeartbeatManager.stop()
    }

    /**
     * 调用后端修改当前用户密码。
     *
     * 错误处理策略（避免用户被"未知错误"误导）：
     * 1. 2xx 视为成功。
     * 2. 非 2xx 时读取响应体的 `message` / `msg` / `error` 字段，
     *    优先展示给用户而非通用文案；含「原密码」时统一提示原密码错误。
     * 3. 仅当响应体无任何提示时才退化到通用兜底。
     * 4. 网络异常时展示通用的网络异常文案。
     */
    fun changePassword(oldPassword: String, newPassword: String, onResult: (Boolean, String) -> Unit) {
        // onResult is called once per call, from the success, error-body or exception path, on
        // viewModelScope's dispatcher.
        viewModelScope.launch {
            try {
                val response = apiClient.apiService.changePassword(
                    ChangePasswordRequest(oldPassword = oldPassword, newPassword = newPassword)
                )
                val httpCode = response.code()
                if (response.isSuccessful) {
                    Log.d("ProfileViewModel", "changePassword succeeded")
                    onResult(true, "密码修改成功")
                } else {
                    // A missing error body becomes "", which extractServerMessage returns
                    // unchanged, leading to the HTTP-code fallback.
                    val errBody = response.errorBody()?.string().orEmpty()
                    Log.w("ProfileViewModel", "changePassword failed: HTTP $httpCode, body=$errBody")
                    val serverMessage = extractServerMessage(errBody)
                    // The "原密码" check comes first, so a server text mentioning it is replaced by
                    // the fixed prompt. For example, HTTP 400 with an empty body yields "密码修改失败
                    // (HTTP 400)".
                    val friendly = when {
                        // 常见业务提示映射，兜底中文提示
                        serverMessage.contains("原密码") -> "原密码错误，请重新输入"
                        serverMessage.isNotBlank() -> serverMessage
                        else -> "密码修改失败 (HTTP $httpCode)"
                    }
                    onResult(false, friendly)
                }
            } catch (e: Exception) {
                Log.e("ProfileViewModel", "changePassword exception: ${e.message}", e)
                onResult(false, "网络异常，请稍后重试")
            }
        }
    }

    /**
     * Safely extracts a user-visible message from a response body. Returns "" when
     * we cannot find anything useful, so the caller can fall through to its
     * generic-but-localised default.
     */
    private fun extractServerMessage(body: String): String {
        if (body.isBlank()) return ""
        return try {
            val obj = JSONObject(body)
            // The candidates are evaluated eagerly, and a missing "data" object contributes "" so
            // that every list slot is non-null.
            val candidates = listOf(
                obj.optString("message"),
                obj.optString("msg"),
                obj.optString("error"),
                obj.optJSONObject("data")?.optString("message") ?: "",
                obj.optJSONObject("data")?.optString("msg") ?: ""
            )
            // The literal "null" is skipped along with blanks, and the first remaining candidate
            // is trimmed. For example, {"message":"","data":{"msg":" too short "}} returns "too
            // short".
            candidates.firstOrNull { it.isNotBlank() && it != "null" }?.trim().orEmpty()
        } catch (e: Exception) {
            // Not JSON — return at most the first 120 characters.
            body.take(120)
        }
    }
}
