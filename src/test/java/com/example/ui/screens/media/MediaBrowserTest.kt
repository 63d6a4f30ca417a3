package com.example.ui.screens.media

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.example.MainActivity
import com.example.data.MediaType
import com.example.data.local.PrefManager
import com.example.testutil.StandInServer
import com.example.ui.navigation.AppNavGraph
import com.example.ui.navigation.ChatEntryNavigator
import com.example.ui.navigation.Screen
import com.example.ui.theme.MyApplicationTheme
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@RunWith(RobolectricTestRunner::class)
class MediaBrowserTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForTag(tag: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun StandInServer.idOf(name: String): String =
        JSONObject(call("GET", "api/media/search?keyword=$name")).getJSONObject("data").getJSONArray("list")
            .getJSONObject(0).getString("id")

    @Test
    fun browsesFoldersOfTheServerAndLoadsTheNextPage() = StandInServer().use { s ->
        s.loginAs()
        val album = File(s.media, "图片/相册").apply { mkdirs() }
        repeat(25) { File(s.media, "图片/red.png").copyTo(File(album, "p%02d.png".format(it))) }
        s.call("POST", "api/admin/nas/sync")
        while (JSONObject(s.call("GET", "api/admin/nas/sync/status")).optString("status") != "done") Thread.sleep(50)

        lateinit var nav: NavHostController
        compose.runOnUiThread {
            compose.activity.setContent { MyApplicationTheme { nav = rememberNavController(); AppNavGraph(navController = nav) } }
        }
        compose.waitForIdle()
        compose.runOnUiThread { nav.navigate(Screen.MediaBrowser.createRoute("image")) }

        // Root of the photo area: its folder, and the first page of the 29 images below it.
        waitForTag("media_folder_图片")
        waitForTag("media_grid_item_${s.idOf("cover")}")
        waitForText("已浏览 20 / 共 29 项")

        compose.onNodeWithTag("media_folder_图片").performClick()
        waitForTag("media_folder_图片/相册")
        waitForTag("media_grid_item_${s.idOf("red")}")
        compose.onNodeWithTag("media_thumbnail_grid").performScrollToIndex(19)
        waitForText("共 28 项")

        compose.onNodeWithTag("media_folder_图片/相册").performClick()
        waitForText("共 25 项")
        compose.onNodeWithTag("breadcrumb_segment_0").performClick()
        waitForTag("media_folder_图片/相册")
        compose.onNodeWithTag("media_browser_back_button").performClick()
        waitForTag("media_folder_图片")
    }

    @Test
    fun unreachableServerShowsTheOverlayUntilItAnswersAgain() = StandInServer().use { s ->
        s.loginAs()
        val prefs = PrefManager(StandInServer.context())
        prefs.setBaseUrl("http://127.0.0.1:1")
        var chatAsked = false
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { ChatEntryNavigator.requests.collect { chatAsked = true } }
        compose.runOnUiThread {
            compose.activity.setContent {
                MediaBrowserScreen(viewModel = MediaBrowserViewModel(compose.activity.application, MediaType.IMAGE), onNavigateBack = {})
            }
        }
        waitForTag("nas_overlay_contact_admin")
        compose.onNodeWithTag("nas_overlay_contact_admin").performClick()
        compose.waitUntil(5_000) { chatAsked }
        collector.cancel()

        prefs.setBaseUrl(s.baseUrl)
        compose.onNodeWithTag("nas_overlay_retry").performClick()
        waitForTag("media_folder_图片")
        compose.onNodeWithTag("nas_status_overlay").assertDoesNotExist()
    }
}
