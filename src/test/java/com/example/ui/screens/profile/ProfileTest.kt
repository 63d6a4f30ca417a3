/*
 * Robolectric tests of the profile screen reached from MainActivity: the admin entries, a password
 * change, the update check, a failed update download and the display mode switch's drawing. Most
 * tests log in on a StandInServer, tap login_button and open the profile entry. The local await
 * runs the main looper between tries, because the results arrive through it. UpdateManager holds
 * process-wide state, so the update tests reset its initialized flag by reflection, init it with
 * this test's context and point its settings at the server's version.json. Every test dismisses it
 * afterwards.
 */
package com.example.ui.screens.profile

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.MainActivity
import com.example.data.local.DisplayMode
import com.example.data.update.UpdateManager
import com.example.data.update.UpdatePrefs
import com.example.data.update.UpdateUiState
import com.example.testutil.StandInServer
import com.example.ui.components.DisplayModeSwitch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** The update state is process-wide: no dialog is left over for the next test. */
    @After
    fun closeUpdateDialog() = UpdateManager.dismiss()

    /** From the game's hidden entry (logged in) to Main, then its profile entry. */
    private fun openProfile() {
        compose.onNodeWithTag("login_button").performClick()
        await { compose.onNodeWithTag("entry_profile").assertExists() }
        compose.onNodeWithTag("entry_profile").performScrollTo().performClick()
    }

    /** Lets the main looper run until [check] passes (or fails for good after about 6 s). */
    private fun await(check: () -> Unit) {
        // 300 tries, each a 20 ms sleep plus up to 100 ms of looper time; the 6 s in the doc
        // counts only the sleeps, 300 × 20 ms.
        repeat(300) {
            // Any exception counts as not yet, including a failed assertion inside check.
            if (runCatching(check).isSuccess) return
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        }
        // A last unguarded run lets the real assertion error surface as the test's failure.
        check()
    }

    /**
     * useUnmergedTree reaches text nodes that are merged into their parent.
     */
    private fun awaitText(tag: String, text: String) =
        await { compose.onNodeWithTag(tag, useUnmergedTree = true).assertTextEquals(text) }

    @Test
    fun adminSeesTheAdminEntries(): Unit = StandInServer().use { s ->
        s.loginAs()
        openProfile()
        // The username comes from the server and is waited for; by then the role text is already
        // there.
        awaitText("profile_username", StandInServer.ADMIN)
        compose.onNodeWithTag("profile_role").assertTextEquals("管理员")
        // These four entries must exist for an admin, while profile_chat_admin must not.
        listOf("profile_account_management", "profile_nas_power", "profile_nas_file_update", "profile_chat_list")
            .forEach { compose.onNodeWithTag(it).assertExists() }
        compose.onNodeWithTag("profile_chat_admin").assertDoesNotExist()
    }

    @Test
    fun changePasswordFailsWithAWrongOldOneAndWorksWithTheRightOne(): Unit = StandInServer().use { s ->
        s.loginAs()
        openProfile()
        compose.onNodeWithTag("profile_change_password").performScrollTo().performClick()
        compose.onNodeWithTag("change_password_old").performTextInput("wrong-one")
        compose.onNodeWithTag("change_password_new").performTextInput("newpass456")
        compose.onNodeWithTag("change_password_confirm_input").performTextInput("newpass456")
        compose.onNodeWithTag("change_password_submit").performClick()
        // The wrong old password is refused with this message, and the form stays open for the
        // retry below.
        awaitText("change_password_message", "原密码错误，请重新输入")

        // The new and confirm fields keep newpass456; only the old field is cleared and retyped.
        compose.onNodeWithTag("change_password_old").performTextClearance()
        compose.onNodeWithTag("change_password_old").performTextInput(StandInServer.PASSWORD)
        compose.onNodeWithTag("change_password_submit").performClick()
        // The submit button vanishing is taken as the dialog closing after a success.
        await { compose.onNodeWithTag("change_password_submit").assertDoesNotExist() }
        // The new password logs in on the server (loginAs throws on a refused login).
        s.loginAs(password = "newpass456")
    }

    /** Points the update check at [s], taps "检查更新" on the profile and waits for the check to end. */
    private fun checkForUpdateFromProfile(s: StandInServer): UpdateUiState {
        s.loginAs()
        // UpdateManager is process-wide: bind it to this test's application and its settings.
        UpdateManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        UpdateManager.init(StandInServer.context())
        // Called after init and before the URL is set, so no state left by an earlier test can
        // satisfy the wait below.
        UpdateManager.dismiss()
        // The URL is set before the profile tap, because that tap is what starts the check.
        UpdatePrefs(StandInServer.context()).setVersionJsonUrl("${s.baseUrl}/downloads/version.json")
        openProfile()
        compose.onNodeWithTag("profile_check_update").performScrollTo().performClick()
        // Waits for Available or NoUpdate, the two states that end a check. The message of check
        // is the state itself.
        await { UpdateManager.uiState.value.let { check(it is UpdateUiState.Available || it is UpdateUiState.NoUpdate) { it } } }
        return UpdateManager.uiState.value
    }

    @Test
    fun aNewerVersionOnTheServerIsOffered(): Unit = StandInServer().use { s ->
        val state = checkForUpdateFromProfile(s)
        // With the server's default the offered versionCode is 19; with updateCode 18, in the next
        // test, the result is NoUpdate.
        assertTrue(state.toString(), state is UpdateUiState.Available && state.info.versionCode == 19)
        compose.onNodeWithTag("update_dialog_title").assertTextEquals("发现新版本 v1.19")
        compose.onNodeWithTag("btn_update_now").assertExists()
    }

    @Test
    fun theSameVersionOnTheServerIsNoUpdate(): Unit = StandInServer(updateCode = 18).use { s ->
        val state = checkForUpdateFromProfile(s)
        assertTrue(state.toString(), state is UpdateUiState.NoUpdate)
        compose.onNodeWithTag("update_dialog_title").assertTextEquals("已是最新版本")
    }

    @Test
    fun aFailedUpdateDownloadIsReportedOnce(): Unit = StandInServer().use { s ->
        checkForUpdateFromProfile(s)
        // A thread-safe list, since the collector appends from whatever thread emits an event.
        val messages = CopyOnWriteArrayList<String>()
        // Unconfined starts the collector in the calling thread at once, so it is subscribed
        // before the download begins.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { UpdateManager.events.collect { messages += it } }
        // Robolectric numbers downloads from 0, which the app takes for none (a device starts at 1).
        val downloads = StandInServer.context().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // This extra enqueue uses up id 0, so the update's own download gets a nonzero id.
        downloads.enqueue(DownloadManager.Request(Uri.parse("${s.baseUrl}/downloads/version.json")))
        compose.onNodeWithTag("btn_update_now").performClick()
        // On a metered network the dialog asks first.
        await { check(UpdateManager.uiState.value.let { it is UpdateUiState.Downloading || it is UpdateUiState.MobileConfirm }) }
        // MobileConfirm appears only on a metered network; its confirm then starts the download.
        if (UpdateManager.uiState.value is UpdateUiState.MobileConfirm) compose.onNodeWithTag("btn_mobile_confirm").performClick()
        await { check(UpdateManager.uiState.value is UpdateUiState.Downloading) }
        // The messages are read here: this rule resumes the dialog's toast off the main thread, where no toast can show.
        compose.runOnUiThread { compose.activity.setContent { } }
        // Lets the empty content settle, so the dialog is gone before the failure is triggered.
        compose.waitForIdle()

        // The download fails: the progress poll reports it, then the completion broadcast comes for the same id.
        val id = UpdateManager::class.java.getDeclaredField("currentDownloadId").apply { isAccessible = true }.getLong(null)
        // Marks that request failed in the shadow DownloadManager, which the app's progress poll
        // then reads as STATUS_FAILED.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED)
        // After the failure the state falls back to Available, from which the user can retry.
        await { check(UpdateManager.uiState.value is UpdateUiState.Available) }
        // The completion broadcast for the same id is a second report of the same failure.
        StandInServer.context().sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Runs the pending main-looper work so the receiver handles the broadcast before
        // collection stops.
        ShadowLooper.idleMainLooper()
        collector.cancel()
        // Both reports together must yield exactly one message.
        assertEquals(listOf("下载失败，请重试"), messages)
    }

    /**
     * NATIVE graphics mode makes Robolectric draw real pixels, so the bitmap below holds real
     * colours.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theDisplayModeSwitchDrawsNoBorderAroundAnUnselectedSegment() {
        // The switch alone replaces the app's content. Entry 0 is selected, so entry 1 is the
        // unselected segment under test.
        compose.runOnUiThread { compose.activity.setContent { DisplayModeSwitch(selected = DisplayMode.entries[0], onSelect = {}) } }
        compose.waitForIdle()
        // boundsInRoot is relative to the Compose root view; the root's position in the window is
        // added below.
        val segment = compose.onNodeWithTag("display_mode_${DisplayMode.entries[1].key}").fetchSemanticsNode().boundsInRoot
        // The first child of android.R.id.content is the view that setContent installed.
        val root = IntArray(2).also { compose.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).getLocationInWindow(it) }
        val window = compose.activity.window.decorView
        // Draws the whole decor view into an ARGB bitmap so that pixels can be read.
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
        // The segment's left edge has the colour of its inside (the vertical gradient is even along a row).
        val x = root[0] + segment.left.toInt()
        val y = root[1] + segment.center.y.toInt()
        // Compares the pixel on the segment's left edge with one 4 px inside it on the same row. A
        // drawn border would give the edge a different colour. Hex strings keep a failure
        // readable.
        assertEquals(Integer.toHexString(screen.getPixel(x + 4, y)), Integer.toHexString(screen.getPixel(x, y)))
    }
}
