/*
 * Robolectric UI tests of the NAS admin screens. Each test logs in on a StandInServer, opens a
 * route through openRoute and acts by test tags. It then checks the server's own status endpoints,
 * so an action must take effect there and not only on screen. awaitText and await, from the test
 * utilities, wait for the asynchronous results.
 */
package com.example.ui.screens.nas

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.MainActivity
import com.example.testutil.StandInServer
import com.example.testutil.await
import com.example.testutil.awaitText
import com.example.testutil.openRoute
import com.example.ui.navigation.Screen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NasTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun powerOffAfterTheConfirmThenTheStatusReadsShutDown(): Unit = StandInServer().use { s ->
        s.loginAs()
        compose.openRoute(Screen.NasPowerControl.route)
        compose.awaitText("nas_status_text", "运行中")
        // performScrollTo brings the button into view before the click, since the screen can place
        // it below the visible area.
        compose.onNodeWithTag("btn_nas_power_off").performScrollTo().performClick()
        // The power-off only starts from the dialog's confirm; the status is read after it.
        compose.onNodeWithTag("dialog_confirm_shutdown_button").performClick()
        compose.awaitText("nas_status_text", "已关机")
        // The server's status must agree with the screen, with power reading off.
        assertEquals("off", JSONObject(s.call("GET", "api/nas/status")).getString("power"))
    }

    @Test
    fun reindexOfTheFolderEndsDoneWithTheCountsOfItsFiles(): Unit = StandInServer().use { s ->
        s.loginAs()
        compose.openRoute(Screen.NasFileUpdate.route)
        compose.onNodeWithTag("nas_sync_button").performScrollTo().performClick()
        compose.onNodeWithTag("nas_sync_confirm").performClick()
        compose.awaitText("nas_sync_status", "更新完成")
        // The sample folder: 2 videos, 4 images, 2 GIFs, 3 texts and 1 other file.
        compose.awaitText("nas_total_files", "12")
        // Each per-kind count is a child text node that merging would hide, hence the unmerged
        // tree. The counts 2 + 4 + 2 + 3 + 1 add up to the 12 total.
        mapOf("video" to "2", "image" to "4", "gif" to "2", "txt" to "3", "other" to "1").forEach { (kind, n) ->
            compose.onNodeWithTag("nas_stats_$kind", useUnmergedTree = true).assertTextEquals(n)
        }
        // The files found by the sync match the total, 12.
        compose.onNodeWithTag("nas_sync_found", useUnmergedTree = true).assertTextEquals("12")
    }

    @Test
    fun aFolderWithNoIndexedFilesBecomesTheVisibleRootOnlyAfterTheConfirm(): Unit = StandInServer().use { s ->
        s.loginAs()
        // A new empty folder in the media tree has no indexed files, the case that brings up the
        // warning checked below.
        File(s.media, "空目录").mkdirs()
        compose.openRoute(Screen.NasFileUpdate.route)
        compose.onNodeWithTag("nas_pick_root_button").performScrollTo().performClick()
        compose.await(hasTestTag("nas_dir_空目录"))
        compose.onNodeWithTag("nas_dir_空目录").performScrollTo().performClick()
        // The picker shows the folder's path once it has been entered.
        compose.await(hasText("/空目录"))
        compose.onNodeWithTag("nas_dir_choose").performClick()
        compose.await(hasText("该目录在索引中未发现文件"))
        // Before the confirm, the server's visibleRoot is still /, so choosing the folder alone
        // changes nothing.
        assertEquals("/", JSONObject(s.call("GET", "api/media/index/status")).getString("visibleRoot"))
        compose.onNodeWithTag("nas_empty_root_confirm").performClick()
        compose.awaitText("nas_visible_root", "/空目录")
        // After the confirm, the screen and the server both report the new root.
        assertEquals("/空目录", JSONObject(s.call("GET", "api/media/index/status")).getString("visibleRoot"))
    }
}
