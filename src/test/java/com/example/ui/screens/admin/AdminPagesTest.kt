/*
 * Drives the admin screens of the real navigation graph with Compose test actions, against a fresh
 * Python server per test. Each result is checked on both sides: on screen by test tags and text,
 * and on the server by reading its admin API directly. Each test logs in over HTTP first, opens a
 * route on a controller it holds, waits for nodes with 15 s timeouts, and then acts. The drag
 * tests share a helper that picks up an account card with a long press and steps the Compose clock
 * frame by frame to measure how far the card lags the finger.
 */
package com.example.ui.screens.admin

import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.example.MainActivity
import com.example.data.AdminRepository
import com.example.data.remote.ApiClient
import com.example.testutil.StandInServer
import com.example.ui.navigation.AppNavGraph
import com.example.ui.navigation.Screen
import com.example.ui.theme.MyApplicationTheme
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import kotlin.math.abs

/** The admin pages as the admin drives them, against the stand-in NAS server. */
@RunWith(RobolectricTestRunner::class)
class AdminPagesTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Each test has its own application and server; the process-wide singletons must not keep the last one's. */
    @Before
    fun forgetSingletons() {
        // Runs before each test builds its StandInServer. AdminRepository is not among the
        // singletons StandInServer clears, so it is dropped here.
        listOf(ApiClient::class.java, AdminRepository::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /** The app's own navigation graph, on a controller the test holds, opened at [route]. */
    private fun open(route: String): NavHostController {
        lateinit var nav: NavHostController
        compose.runOnUiThread {
            // The test holds the controller itself so it can navigate and later read the back
            // stack.
            compose.activity.setContent { MyApplicationTheme { AppNavGraph(navController = rememberNavController().also { nav = it }) } }
        }
        // Lets the first composition assign nav before navigate is called on it.
        compose.waitForIdle()
        compose.runOnUiThread { nav.navigate(route) }
        return nav
    }

    /**
     * Fails the test with a timeout if no node matches within 15 s.
     */
    private fun waitFor(nodes: () -> SemanticsNodeInteractionCollection) =
        compose.waitUntil(15_000) { nodes().fetchSemanticsNodes().isNotEmpty() }

    /**
     * Reads the server directly as the reference. The admin comes first in the data array, so
     * index 1 is the first account a test creates.
     */
    private fun users(s: StandInServer) = JSONObject(s.call("GET", "api/admin/users")).getJSONArray("data")

    @Test
    fun createdUserIsFoundInTheAccountList() = StandInServer().use { s ->
        s.loginAs()
        open(Screen.AdminAccounts.route)
        // The add button is used only after the list has loaded.
        waitFor { compose.onAllNodesWithTag("account_management_list") }
        compose.onNodeWithTag("account_management_add_user_button").performClick()
        // 5-20 letters/digits and a password of at least 8: a bad form stays open and sends nothing.
        compose.onNodeWithTag("create_user_username_input").performTextInput("ab")
        compose.onNodeWithTag("create_user_password_input").performTextInput("short")
        compose.onNodeWithTag("create_user_submit_button").performClick()
        // Both validation messages show together, one under each field.
        compose.onNodeWithText("仅英文和数字，长度 5-20 位").assertExists()
        compose.onNodeWithText("密码至少 8 位").assertExists()
        assertEquals(1, users(s).length())

        // Replacement instead of input, so the earlier "ab" and "short" are overwritten rather
        // than appended to.
        compose.onNodeWithTag("create_user_username_input").performTextReplacement("reader01")
        compose.onNodeWithTag("create_user_password_input").performTextReplacement("password1")
        compose.onNodeWithTag("create_user_remark_input").performTextInput("读者一号")
        compose.onNodeWithTag("create_user_submit_button").performClick()
        // The list shows "remark（username）". Waiting for it means the creation finished and the
        // list reloaded.
        waitFor { compose.onAllNodesWithText("读者一号（reader01）") }
        val created = users(s).getJSONObject(1)
        assertEquals("reader01", created.getString("username"))
        assertEquals("读者一号", created.getString("remark"))
    }

    @Test
    fun remarkEditedFromTheHubReachesTheServer() = StandInServer().use { s ->
        s.loginAs()
        // The account is created over HTTP, so only the remark edit goes through the UI.
        s.call("POST", "api/admin/users", """{"username":"reader02","password":"password2"}""")
        open(Screen.UserManagement.route)
        waitFor { compose.onAllNodesWithTag("user_management_grid") }
        // The admin hub grid is lazy; scrolling composes the accounts tile before it can be
        // clicked.
        compose.onNodeWithTag("user_management_grid").performScrollToNode(hasTestTag("admin_feature_accounts"))
        compose.onNodeWithTag("admin_feature_accounts").performClick()
        // Row and button tags carry the server's user id, so it is read from the server after
        // creation.
        val id = users(s).getJSONObject(1).getInt("id")
        waitFor { compose.onAllNodesWithTag("edit_remark_btn_$id") }
        compose.onNodeWithTag("account_management_list").performScrollToNode(hasTestTag("user_item_$id"))
        compose.onNodeWithTag("edit_remark_btn_$id").performClick()
        compose.onNodeWithTag("account_remark_input").performTextInput("二号")
        compose.onNodeWithTag("confirm_remark_btn").performClick()
        // Polls the server rather than the screen, which proves the edit request was sent.
        compose.waitUntil(15_000) { users(s).getJSONObject(1).getString("remark") == "二号" }
        waitFor { compose.onAllNodesWithText("二号（reader02）") }
    }

    @Test
    fun resetPasswordShowsANewOneThatLogsIn() = StandInServer().use { s ->
        s.loginAs()
        s.call("POST", "api/admin/users", """{"username":"reader03","password":"password3"}""")
        open(Screen.AdminAccounts.route)
        val id = users(s).getJSONObject(1).getInt("id")
        waitFor { compose.onAllNodesWithTag("user_item_$id") }
        compose.onNodeWithTag("account_management_list").performScrollToNode(hasTestTag("user_item_$id"))
        compose.onNodeWithTag("user_item_$id").performClick()
        waitFor { compose.onAllNodesWithTag("reset_password_button") }
        // performScrollTo brings the button into view inside its scrolling container before the
        // click.
        compose.onNodeWithTag("reset_password_button").performScrollTo().performClick()
        compose.onNodeWithTag("reset_password_confirm").performClick()
        waitFor { compose.onAllNodesWithTag("new_password_text") }
        // The shown password may be split into several text parts, so they are joined before
        // logging in with it on the server.
        val password = compose.onNodeWithTag("new_password_text").fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString("")
        val login = JSONObject(s.call("POST", "api/login", """{"username":"reader03","password":"$password"}"""))
        assertTrue(login.getString("access_token").isNotBlank())
    }

    @Test
    fun logPagesComeFromTheServerAndDeleteRemovesOne() = StandInServer().use { s ->
        repeat(25) { s.loginAs() } // 25 login records: two pages of 20
        open(Screen.UserManagement.route)
        waitFor { compose.onAllNodesWithTag("user_management_grid") }
        compose.onNodeWithTag("user_management_grid").performScrollToNode(hasTestTag("admin_feature_login"))
        compose.onNodeWithTag("admin_feature_login").performClick()
        waitFor { compose.onAllNodesWithText("第 1 / 2 页 · 共 25 条") }
        compose.onNodeWithTag("logs_next_page").performClick()
        waitFor { compose.onAllNodesWithText("第 2 / 2 页 · 共 25 条") }
        // Pages hold 20 rows, so page 2 holds rows 21 to 25, five in all. Its first entry is the
        // one deleted through the UI.
        val logs = JSONObject(s.call("GET", "api/admin/logs/login?page=2&size=20")).getJSONArray("data")
        assertEquals(5, logs.length())
        val id = logs.getJSONObject(0).getInt("id")
        waitFor { compose.onAllNodesWithTag("log_delete_$id") }
        compose.onNodeWithTag("admin_logs_list").performScrollToNode(hasTestTag("log_item_$id"))
        compose.onNodeWithTag("log_delete_$id").performClick()
        // Waits for the server total to fall from 25 to 24.
        compose.waitUntil(15_000) { JSONObject(s.call("GET", "api/admin/logs/login")).getInt("total") == 24 }
        // 24 rows still make two pages, so the screen stays on page 2 after the delete.
        waitFor { compose.onAllNodesWithText("第 2 / 2 页 · 共 24 条") }
        assertTrue(compose.onAllNodesWithTag("log_item_$id").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun hidingAdminsWhileTheDashboardLoadsShowsCountsWithoutThem() = StandInServer().use { s ->
        s.loginAs() // today's only login is the admin's
        val nav = open(Screen.UserManagement.route)
        // The "更新于" text marks the dashboard's first load as shown before the test acts.
        waitFor { compose.onAllNodesWithText("更新于", substring = true) }
        // The view model is scoped to the current back-stack entry, so this provider returns the
        // same instance the screen uses.
        val vm = ViewModelProvider(nav.currentBackStackEntry!!)[UserManagementDashboardViewModel::class.java]
        // Refresh, then the switch, both before the refresh's answer can arrive on this thread.
        compose.runOnUiThread { vm.refresh(); vm.setHideAdminLogs(true) }
        // Each poll runs posted work on the main looper; loading turning false means the last
        // request has settled.
        compose.waitUntil(15_000) { ShadowLooper.idleMainLooper(); !vm.stats.value.loading }
        // Zero, since the one login is the admin's. A count of 1 would mean the refresh's answer
        // was applied without the hide switch.
        assertEquals(0, vm.stats.value.todayLoginUsers)
    }

    /**
     * Seven accounts (ids 27-33), the list first swiped up by [scroll] px. Long-presses card [id], drags
     * it down [steps] x 8 px, a frame each, and holds it [holdFrames] more frames; returns how far
     * the card then is from the finger.
     */
    private fun dragAccountCard(s: StandInServer, id: Int, steps: Int, holdFrames: Int = 0, scroll: Float = 0f): Float {
        s.loginAs()
        // Usernames reader10 to reader15 with passwords password0 to password5, both taken from
        // the loop index; with the admin that makes seven accounts.
        repeat(6) { s.call("POST", "api/admin/users", """{"username":"reader1$it","password":"password$it"}""") }
        open(Screen.AdminAccounts.route)
        waitFor { compose.onAllNodesWithTag("user_item_$id") }
        // Swipes the list up by scroll px, spread over 1.5 s.
        if (scroll > 0f) compose.onNodeWithTag("account_management_list").performTouchInput { swipe(center, center - Offset(0f, scroll), 1_500) }
        val card = compose.onNodeWithTag("user_item_$id")
        // The card's top before the drag is the reference for where the finger should have carried
        // it.
        val top = card.fetchSemanticsNode().boundsInRoot.top
        card.performTouchInput { down(center); advanceEventTime(1_000); moveBy(Offset(0f, 1f)) } // the long press picks the card up
        compose.waitForIdle()
        // From here the clock is manual: each move is followed by exactly one 16 ms frame, so the
        // drag and any auto-scroll advance in step.
        compose.mainClock.autoAdvance = false
        repeat(steps) {
            card.performTouchInput { moveBy(Offset(0f, 8f)) }
            compose.mainClock.advanceTimeBy(16)
        }
        compose.mainClock.advanceTimeBy(16L * holdFrames)
        // The expected top is the start plus the 1 px pick-up move plus 8 px per step; for
        // example, 26 steps expect 1 + 208 = 209 px below the start.
        val away = abs(card.fetchSemanticsNode().boundsInRoot.top - top - 1f - 8f * steps)
        // Releases the card and restores the auto-advancing clock so later waits run normally.
        card.performTouchInput { up() }
        compose.mainClock.autoAdvance = true
        return away
    }

    @Test
    @Config(qualifiers = "w320dp-h1000dp") // the dragged card stays clear of the auto-scroll bands
    fun aDraggedCardStaysUnderTheFingerAsItTakesItsNeighboursPlace() = StandInServer().use { s ->
        // The list scrolled a little; the third card's centre passes the fourth's after 172 px: the two trade places.
        assertTrue(dragAccountCard(s, 29, steps = 26, holdFrames = 2, scroll = 100f) < 20f)
        // The swap shows in the layout: card 30 now lies above card 29.
        assertTrue(compose.onNodeWithTag("user_item_30").fetchSemanticsNode().boundsInRoot.top <
            compose.onNodeWithTag("user_item_29").fetchSemanticsNode().boundsInRoot.top)
    }

    @Test
    fun aDraggedCardHeldAtTheBottomEdgeStaysUnderTheFingerWhileTheListScrolls() = StandInServer().use { s ->
        // The second card's bottom lies within 120 px of the list's bottom: the list scrolls while it is held.
        assertTrue(dragAccountCard(s, 28, steps = 2, holdFrames = 10) < 20f)
    }
}
