/*
 * Tests login against a StandInServer under Robolectric in three ways: through LoginViewModel
 * directly, through the tagged Compose login form, and through ApiClient's token refresh. Each
 * test opens its own server with use, so the server is closed when the test ends. Results are read
 * back from PrefManager and from the server's admin log endpoint. View-model work resumes on the
 * main looper, so the polling helper drains that looper between checks. HeartbeatManager is
 * stopped after every test so that a heartbeat started by one login does not carry into the next
 * test.
 */
package com.example.ui.screens.login

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.MainActivity
import com.example.data.HeartbeatManager
import com.example.data.local.PrefManager
import com.example.data.remote.ApiClient
import com.example.testutil.StandInServer
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, so every read builds a PrefManager over the current context rather than
     * one captured when the class was built.
     */
    private val prefs get() = PrefManager(StandInServer.context())

    @After
    fun stopHeartbeat() = HeartbeatManager.stop()

    /** Runs the main looper (where the view models resume) until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        // The deadline is ten seconds; once it passes, check throws IllegalStateException with
        // "timed out", so the test fails instead of hanging.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            // The short sleep lets background network work progress between drains of the looper.
            Thread.sleep(20)
        }
    }

    /**
     * Searches the unmerged tree so that tagged nodes folded into a parent's semantics are still
     * found, and returns false when nothing matches instead of throwing.
     */
    private fun shown(tag: String) = compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun loginStoresTheTokensAndHandsOnToMain(): Unit = StandInServer().use { s ->
        val vm = LoginViewModel(compose.activity.application)
        vm.onUsernameChange(StandInServer.ADMIN)
        vm.onPasswordChange(StandInServer.PASSWORD)
        var loggedIn = false
        // The callback only sets the flag that waitFor polls; success is then confirmed through
        // uiState and the stored tokens.
        vm.login { loggedIn = true }
        waitFor { loggedIn }
        assertEquals(LoginUiState.Success, vm.uiState.value)
        assertTrue(prefs.hasValidAccessToken())
        assertEquals("admin", prefs.getCachedRole())
        // 登录后心跳启动：App 打开上报带着设备信息头到达服务器
        waitFor { JSONObject(s.call("GET", "api/admin/logs/access")).getJSONArray("data").length() > 0 }
        // Entry 0 of the access log's data array is the app-open report. Its device field must
        // begin with the client prefix the app sends.
        val open = JSONObject(s.call("GET", "api/admin/logs/access")).getJSONArray("data").getJSONObject(0)
        assertTrue(open.getString("device").startsWith("MoyuApp/1.18"))
    }

    @Test
    fun wrongPasswordShowsTheErrorOnLoginAndStoresNoTokens(): Unit = StandInServer().use { s ->
        compose.onNodeWithTag("login_button").performClick()
        // The base URL field is filled in too, so the request goes to this test's server.
        compose.onNodeWithTag("login_base_url_input").performTextReplacement(s.baseUrl)
        compose.onNodeWithTag("login_username_input").performTextReplacement(StandInServer.ADMIN)
        compose.onNodeWithTag("login_password_input").performTextReplacement("wrong")
        compose.onNodeWithTag("login_submit_button").performClick()
        waitFor { shown("login_error_text") }
        compose.onNodeWithTag("login_error_text", useUnmergedTree = true).assertTextEquals("用户名或密码错误")
        assertNull(prefs.getAccessToken())
        // 调试面板直连登录接口，显示原始响应
        compose.onNodeWithTag("login_test_connection_button").performScrollTo().performClick()
        // Waits for the end marker as well as the log node, because the node appears before the
        // network test has finished writing to it.
        waitFor { shown("login_debug_log") && "[END NETWORK TEST]" in debugLogText() }
        assertTrue(debugLogText().contains("用户名或密码错误"))
        compose.onNodeWithTag("login_clear_log_button").performScrollTo().performClick()
        waitFor { !shown("login_debug_log") }
        // Clearing the debug log must hide only the log and leave the login error on screen.
        compose.onNodeWithTag("login_error_text", useUnmergedTree = true).assertExists()
    }

    /**
     * The Text semantics value is a list of AnnotatedString, joined here into one string with ", "
     * as the separator.
     */
    private fun debugLogText() = compose.onNodeWithTag("login_debug_log", useUnmergedTree = true).fetchSemanticsNode().config
        .let { it[SemanticsProperties.Text].joinToString() }

    @Test
    fun startingWithAStoredTokenReportsTheAppOpen(): Unit = StandInServer().use { s ->
        s.loginAs()
        // Recreating the activity makes it start with a token already stored, which is the
        // start-up path that must report the app open without a new login.
        compose.activityRule.scenario.recreate()
        waitFor { JSONObject(s.call("GET", "api/admin/logs/access")).getJSONArray("data").length() > 0 }
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedAndTheCallRetried(): Unit = StandInServer(tokenTtlSeconds = 1).use { s ->
        s.loginAs()
        val before = prefs.getAccessToken()
        Thread.sleep(2_100)
        val profile = runBlocking { ApiClient.getInstance(StandInServer.context()).apiService.getUserProfile() }
        assertTrue(profile.isSuccessful)
        // A different stored token shows that the refresh happened and was saved before the
        // retried call succeeded.
        assertNotEquals(before, prefs.getAccessToken())
    }

    @Test
    fun aFailedRefreshEndsTheSessionAndReturnsToLoginAboveGame(): Unit = StandInServer().use { s ->
        s.loginAs()
        // Replaces the valid tokens with values the server rejects, so both the call and its
        // refresh fail.
        prefs.saveTokens("expired", "revoked")
        // Called on the main thread: the test rule runs effects unconfined, so the app's collector
        // runs where the event is emitted, and it has to be the UI thread as in the app.
        val request = Request.Builder().url("${s.baseUrl}/api/user/profile").build()
        // A raw call through the app's own OkHttpClient goes through its interceptors without any
        // view model; use closes the response after its code is read.
        val code = ApiClient.getInstance(StandInServer.context()).okHttpClient.newCall(request).execute().use { it.code }
        assertEquals(401, code)
        assertNull(prefs.getAccessToken())
        waitFor { shown("login_submit_button") }
        assertEquals("登录状态已失效，请重新登录", ShadowToast.getTextOfLatestToast())
        // Pressing back from the login form must land on the screen that holds login_button, which
        // shows that login was pushed on top of that screen rather than replacing it.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitFor { shown("login_button") }
    }
}
