/*
 * Runs a login screen: the username, password and server base URL live in state flows the UI
 * observes, and login() posts the trimmed credentials through the shared API client. On a usable
 * response it picks the tokens and a role out of whichever response shape carries them, saves
 * them, starts the heartbeat and only then calls the success callback. uiState moves Idle,
 * Loading, then Success or Error, and every step or failure is appended to one newline-joined
 * debug log. testDirectLoginApi() sends the same credentials as raw JSON over the client's OkHttp
 * instance and only records timing, status and body in that log.
 */
package com.example.ui.screens.login

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.HeartbeatManager
import com.example.data.local.PrefManager
import com.example.data.remote.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class LoginViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        const val TAG = "LoginViewModel"
    }

    private val prefManager = PrefManager(application)
    private val apiClient = ApiClient.getInstance(application)

    private val _uiState = MutableStateFlow<LoginUiState>(LoginUiState.Idle)
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    private val _username = MutableStateFlow("")
    val username: StateFlow<String> = _username.asStateFlow()

    private val _password = MutableStateFlow("")
    val password: StateFlow<String> = _password.asStateFlow()

    /**
     * Seeded from preferences when the view model is created; onBaseUrlChange writes to both,
     * because login() and the network test read the preference rather than this flow.
     */
    private val _baseUrl = MutableStateFlow(prefManager.getBaseUrl())
    val baseUrl: StateFlow<String> = _baseUrl.asStateFlow()

    /**
     * Null means nothing has been logged yet; appendDebugLog treats null and empty the same, and
     * clearDebugLog returns it to null.
     */
    private val _debugLog = MutableStateFlow<String?>(null)
    val debugLog: StateFlow<String?> = _debugLog.asStateFlow()

    private val _isTestingConnection = MutableStateFlow(false)
    val isTestingConnection: StateFlow<Boolean> = _isTestingConnection.asStateFlow()

    /**
     * Only an Error is reset, so typing dismisses a shown error but leaves Loading or Success from
     * a running login as they are.
     */
    fun onUsernameChange(value: String) {
        _username.value = value
        if (_uiState.value is LoginUiState.Error) {
            _uiState.value = LoginUiState.Idle
        }
    }

    fun onPasswordChange(value: String) {
        _password.value = value
        if (_uiState.value is LoginUiState.Error) {
            _uiState.value = LoginUiState.Idle
        }
    }

    fun onBaseUrlChange(value: String) {
        _baseUrl.value = value
        prefManager.setBaseUrl(value)
    }

    /**
     * Entries are joined with newlines, so appending "a" and then "b" to a null log gives "a\nb".
     */
    fun appendDebugLog(log: String) {
        val current = _debugLog.value ?: ""
        _debugLog.value = if (current.isEmpty()) {
            log
        } else {
            "$current\n$log"
        }
    }

    fun clearDebugLog() {
        _debugLog.value = null
    }

    /**
     * The blank check runs before the coroutine starts, so empty fields go straight to Error
     * without ever showing Loading; onSuccess runs inside the coroutine, after the tokens are
     * saved and the state is Success.
     */
    fun login(onSuccess: () -> Unit) {
        val user = _username.value.trim()
        val pass = _password.value.trim()

        if (user.isEmpty() || pass.isEmpty()) {
            _uiState.value = LoginUiState.Error("用户名和密码不能为空")
            return
        }

        viewModelScope.launch {
            _uiState.value = LoginUiState.Loading
            
            val baseUrlVal = prefManager.getBaseUrl().trimEnd(*charArrayOf())
            val loginEndpoint = "$baseUrlVal/api/login"
            
            // Only the password length is written to the log, never the password itself.
            appendDebugLog("[LOGIN REQUEST] URL: $loginEndpoint | Username: $user | Password Length: ${pass.length}")

            try {
                val request = com.example.data.remote.LoginRequest(user, pass)
                val response = apiClient.apiService.login(request)

                appendDebugLog("[LOGIN RESPONSE] HTTP Code: ${response.code()} | IsSuccessful: ${response.isSuccessful}")

                // Success needs both a 2xx status and a parsed body; a 2xx with no body falls
                // through to the HTTP failure branch.
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    appendDebugLog("[LOGIN SUCCESS BODY] Code: ${body.code}, Msg: ${body.message}")

                    // The first non-null value wins: top-level accessToken, then data.accessToken,
                    // then data.token.
                    val accessToken = body.accessToken ?: body.data?.accessToken ?: body.data?.token
                    val refreshToken = body.refreshToken ?: body.data?.refreshToken

                    // Explicit role fields are tried before the first entry of any roles list, and
                    // the token payload is decoded only when all ten lookups are null.
                    var roleVal = body.role
                        ?: body.data?.role
                        ?: body.user?.role
                        ?: body.data?.user?.role
                        ?: body.userInfo?.role
                        ?: body.data?.userInfo?.role
                        ?: body.roles?.firstOrNull()
                        ?: body.data?.roles?.firstOrNull()
                        ?: body.user?.roles?.firstOrNull()
                        ?: body.data?.user?.roles?.firstOrNull()
                        ?: run {
                            accessToken?.let { token -> extractRoleFromJwt(token) }
                        }

                    // A true isAdmin at any of these four places makes the user an admin, whatever
                    // role string was found.
                    val isAdminFlag = body.isAdmin == true
                        || body.data?.isAdmin == true
                        || body.user?.isAdmin == true
                        || body.data?.user?.isAdmin == true

                    // For example, "ADMIN" becomes "admin", "editor" with no admin flag stays
                    // "editor", and a role found nowhere becomes "user".
                    if (isAdminFlag || roleVal.equals("admin", ignoreCase = true)) {
                        roleVal = "admin"
                    } else if (roleVal == null) {
                        roleVal = "user"
                    }

                    // A missing or blank token is treated as a failure even on HTTP 200, so
                    // nothing is saved and the heartbeat is not started.
                    if (!accessToken.isNullOrBlank()) {
                        // Save tokens & profile
                        prefManager.saveTokens(accessToken, refreshToken)
                        prefManager.saveCachedProfile(user, roleVal)
                        
                        // Start heartbeat
                        HeartbeatManager.start(getApplication())
                        
                        _uiState.value = LoginUiState.Success
                        appendDebugLog("Token 保存成功，角色 [$roleVal]，正在跳转主界面...")
                        onSuccess()
                    } else {
                        // The server's own message is preferred, and the whole body's string form
                        // goes into the detail for troubleshooting.
                        val errMsg = body.message ?: "响应中未包含有效 Access Token"
                        appendDebugLog("[LOGIN ERROR] $errMsg")
                        _uiState.value = LoginUiState.Error(errMsg, body.toString())
                    }
                } else {
                    // The user always sees the same credentials message whatever the status code;
                    // the code and raw error body go only into the detail and the debug log.
                    val errBodyStr = response.errorBody()?.string() ?: "无详细错误响应体"
                    val finalErrMsg = "${response.code()}): $errBodyStr"
                    appendDebugLog("[LOGIN HTTP FAIL] $finalErrMsg")
                    _uiState.value = LoginUiState.Error(
                        message = "用户名或密码错误",
                        detail = "HTTP ${response.code()}: $errBodyStr"
                    )
                }
            } catch (t: Throwable) {
                // The stack trace is rendered once to a string so it can go both to logcat and
                // into the Error detail.
                val sw = java.io.StringWriter()
                t.printStackTrace(java.io.PrintWriter(sw))
                val stackTrace = sw.toString()

                val errLabel = t.localizedMessage ?: t.message ?: t.javaClass.simpleName
                appendDebugLog("[LOGIN EXCEPTION] ${t.javaClass.name}: $errLabel")
                Log.e(TAG, "Login Exception details:\n$stackTrace")

                // The user-facing message depends on the exception type: host-resolution and
                // connection failures get a prefix before the exception message, SSL failures show
                // the raw message, and anything else shows the label built above.
                val diagMsg = when (t) {
                    is java.net.SocketTimeoutException -> {
                        ""
                    }
                    is java.net.UnknownHostException -> {
                        "无法解析域名: ${t.message}"
                    }
                    is java.net.ConnectException -> {
                        "无法连接至服务器: ${t.message}"
                    }
                    is javax.net.ssl.SSLException -> {
                        "${t.message}"
                    }
                    else -> {
                        "$errLabel"
                    }
                }

                _uiState.value = LoginUiState.Error(
                    message = diagMsg,
                    detail = "$errLabel\n$stackTrace"
                )
            }
        }
    }

    /**
     * Sets isTestingConnection for the whole run; an empty username is replaced with "test_user",
     * but the password is sent as typed, even if empty.
     */
    fun testDirectLoginApi() {
        viewModelScope.launch {
            _isTestingConnection.value = true
            val baseUrlVal = prefManager.getBaseUrl().trimEnd(*charArrayOf())
            val testUrl = "$baseUrlVal/api/login"
            
            val testUser = _username.value.trim().ifEmpty { "test_user" }
            val testPass = _password.value.trim()
            
            appendDebugLog("\n--- [START NETWORK TEST] ---")
            appendDebugLog("Target URL: $testUrl")
            appendDebugLog("Connect/Read/Write Timeout: 10s")
            
            // execute() blocks the calling thread, so the request is made on the IO dispatcher
            // rather than on the coroutine's own thread.
            withContext(Dispatchers.IO) {
                try {
                    val mediaType = "application/json; charset=utf-8".toMediaType()
                    val payloadJson = JSONObject()
                        .put("username", testUser)
                        .put("password", testPass)
                        .toString()
                    // Only the payload length is logged, which keeps the password out of the log.
                    appendDebugLog("Payload length: ${payloadJson.length}")
                    
                    val requestBody = payloadJson.toRequestBody(mediaType)
                    val request = Request.Builder()
                        .url(testUrl)
                        .post(requestBody)
                        .header("Accept", "application/json")
                        .header("Content-Type", "application/json")
                        .build()
                        
                    // The timing covers the call until execute() returns, before the response body
                    // is read below.
                    val startTimeMs = System.currentTimeMillis()
                    val response = apiClient.okHttpClient.newCall(request).execute()
                    val costMs = System.currentTimeMillis() - startTimeMs
                    
                    // The body is read into a string once here; an absent body is logged as a
                    // placeholder.
                    val rawRespStr = response.body?.string() ?: "<Empty Body>"
                    
                    appendDebugLog(
                        """
                        [TEST RESULT]
                        - Duration: ${costMs}ms
                        - HTTP Status: ${response.code} ${response.message}
                        - Protocol: ${response.protocol}
                        - Raw Body: ${rawRespStr}
                        """.trimIndent()
                    )
                } catch (t: Throwable) {
                    // The stack trace is cut to its first 300 characters so a single failure does
                    // not swamp the debug log.
                    val sw = java.io.StringWriter()
                    t.printStackTrace(java.io.PrintWriter(sw))
                    
                    appendDebugLog(
                        """
                        [TEST FAILED]
                        - Exception: ${t.javaClass.name}
                        - Message: ${t.message}
                        - Cause: ${t.cause}
                        - Detail: ${sw.toString().take(300)}
                        """.trimIndent()
                    )
                } finally {
                    // Runs on both success and failure, so every test block in the log ends with a
                    // closing marker.
                    appendDebugLog("--- [END NETWORK TEST] ---\n")
                }
            }
            // Runs after withContext returns; every exception inside is caught there, so the flag
            // is reset on every path.
            _isTestingConnection.value = false
        }
    }

    /**
     * Sets Idle without conditions, unlike the field-change handlers, which only clear an Error.
     */
    fun resetState() {
        _uiState.value = LoginUiState.Idle
    }

    // Auxiliary helper for extracting role from JWT if not found in body
    private fun extractRoleFromJwt(token: String): String? {
        try {
            val parts = token.split(".")
            // A JWT has dot-separated segments, and the claims are in the second one; a token with
            // no dot yields null.
            if (parts.size >= 2) {
                val payload = parts[1]
                // The payload is decoded as URL-safe base64 without padding, matching how JWT
                // segments are encoded.
                val decodedBytes = android.util.Base64.decode(payload, android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP)
                val decodedString = String(decodedBytes, Charsets.UTF_8)
                val json = org.json.JSONObject(decodedString)
                
                val userObj = json.optJSONObject("user") ?: json.optJSONObject("userInfo")
                
                // Lookups run in order: top-level role, then user_role, then the same two keys
                // inside a nested "user" or "userInfo" object; if none is set, any true is_admin
                // or isAdmin flag gives "admin", and otherwise the result is null.
                return json.optString("role").takeIf { it.isNotBlank() }
                    ?: json.optString("user_role").takeIf { it.isNotBlank() }
                    ?: userObj?.optString("role")?.takeIf { it.isNotBlank() }
                    ?: userObj?.optString("user_role")?.takeIf { it.isNotBlank() }
                    ?: if (json.optBoolean("is_admin", false) || json.optBoolean("isAdmin", false) 
                       || userObj?.optBoolean("is_admin", false) == true 
                       || userObj?.optBoolean("isAdmin", false) == true) "admin" else null
            }
        } catch (e: Exception) {
            // Malformed token: no role
        }
        // Reached when the token has fewer than two segments, or after a decoding or JSON parse
        // failure has been swallowed above.
        return null
    }
}
