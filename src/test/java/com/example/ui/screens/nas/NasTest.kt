package com.example.ui.screens.nas

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.example.MainActivity
import com.example.testutil.StandInServer
import com.example.ui.navigation.AppNavGraph
import com.example.ui.navigation.Screen
import com.example.ui.theme.MyApplicationTheme
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NasTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** The app's navigation graph in MainActivity, taken straight to [route] (Profile, its entry, isn't built yet). */
    private fun open(route: String) {
        lateinit var nav: NavHostController
        compose.runOnUiThread {
            compose.activity.setContent {
                MyApplicationTheme { AppNavGraph(navController = rememberNavController().also { nav = it }) }
            }
        }
        compose.waitForIdle()
        compose.runOnUiThread { nav.navigate(route) }
    }

    /** Lets the main looper's clock run (the view models poll with delay) until [tag] reads [text]. */
    private fun awaitText(tag: String, text: String) {
        repeat(300) {
            val now = runCatching { compose.onNodeWithTag(tag, useUnmergedTree = true).assertTextEquals(text) }
            if (now.isSuccess) return
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        }
        compose.onNodeWithTag(tag, useUnmergedTree = true).assertTextEquals(text)
    }

    @Test
    fun powerOffAfterTheConfirmThenTheStatusReadsShutDown(): Unit = StandInServer().use { s ->
        s.loginAs()
        open(Screen.NasPowerControl.route)
        awaitText("nas_status_text", "运行中")
        compose.onNodeWithTag("btn_nas_power_off").performScrollTo().performClick()
        compose.onNodeWithTag("dialog_confirm_shutdown_button").performClick()
        awaitText("nas_status_text", "已关机")
        assertEquals("off", JSONObject(s.call("GET", "api/nas/status")).getString("power"))
    }

    @Test
    fun reindexOfTheFolderEndsDoneWithTheCountsOfItsFiles(): Unit = StandInServer().use { s ->
        s.loginAs()
        open(Screen.NasFileUpdate.route)
        compose.onNodeWithTag("nas_sync_button").performScrollTo().performClick()
        compose.onNodeWithTag("nas_sync_confirm").performClick()
        awaitText("nas_sync_status", "更新完成")
        // The sample folder: 2 videos, 4 images, 2 GIFs, 3 texts and 1 other file.
        awaitText("nas_total_files", "12")
        mapOf("video" to "2", "image" to "4", "gif" to "2", "txt" to "3", "other" to "1").forEach { (kind, n) ->
            compose.onNodeWithTag("nas_stats_$kind", useUnmergedTree = true).assertTextEquals(n)
        }
        compose.onNodeWithTag("nas_sync_found", useUnmergedTree = true).assertTextEquals("12")
    }
}
