/*
 * Tests MediaBrowserScreen for the image area: browsing folders with paging, the overlay shown
 * when the server cannot be reached, opening and favoriting an image, refused lists, and shuffled
 * paging. The rule's StandardTestDispatcher queues effects, so waitFor idles the composition
 * before every check. FavoriteRepository, HistoryRepository and the heartbeat are reset before and
 * after each test. Some tests reach the browser from main after tapping login_button, and others
 * set the screen straight into the activity with a new MediaBrowserViewModel for MediaType.IMAGE.
 */
package com.example.ui.screens.media

import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import com.example.MainActivity
import com.example.data.FavoriteRepository
import com.example.data.HeartbeatManager
import com.example.data.HistoryRepository
import com.example.data.MediaRepository
import com.example.data.MediaType
import com.example.data.local.PrefManager
import com.example.testutil.StandInServer
import com.example.ui.navigation.ChatEntryNavigator
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher

@RunWith(RobolectricTestRunner::class)
class MediaBrowserTest {
    // Effects resume on the test's main thread, as on a device (the viewer's toasts need a Looper).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

    /** The repositories and the heartbeat outlive one test's Application under Robolectric: each test starts and leaves them afresh. */
    @Before
    @After
    fun freshSingletons() {
        HeartbeatManager.stop()
        // The two repositories keep their singleton in fields with different names, INSTANCE and
        // instance.
        FavoriteRepository::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        HistoryRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Waits, letting the composition's queued effects run, until the condition holds. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); condition() }

    private fun waitForTag(tag: String) = waitFor { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun StandInServer.idOf(name: String): String =
        JSONObject(call("GET", "api/media/search?keyword=$name")).getJSONObject("data").getJSONArray("list")
            .getJSONObject(0).getString("id")

    /**
     * setContent runs on the UI thread, and each call builds a new view model for the image area.
     */
    private fun showImageBrowser() = compose.runOnUiThread {
        compose.activity.setContent {
            MediaBrowserScreen(viewModel = MediaBrowserViewModel(compose.activity.application, MediaType.IMAGE), onNavigateBack = {})
        }
    }

    @Test
    fun browsesFoldersOfTheServerAndLoadsTheNextPage() = StandInServer().use { s ->
        s.loginAs()
        val album = File(s.media, "图片/相册").apply { mkdirs() }
        // Adds 25 copies named p00 to p24; with the 4 images already in the area, the area's total
        // comes to 29.
        repeat(25) { File(s.media, "图片/red.png").copyTo(File(album, "p%02d.png".format(it))) }
        s.call("POST", "api/admin/nas/sync")
        // The server is polled until the sync status reads "done", so its listing includes the new
        // files before the app asks for it.
        while (JSONObject(s.call("GET", "api/admin/nas/sync/status")).optString("status") != "done") Thread.sleep(50)

        // From the game's hidden entry (logged in) to Main, then the photo area of the media centre.
        compose.onNodeWithTag("login_button").performClick()
        waitForTag("area_image")
        compose.onNodeWithTag("area_image").performScrollTo().performClick()

        // Root of the photo area: its folder, and the first page of the 29 images below it.
        waitForTag("media_folder_图片")
        waitForTag("media_grid_item_${s.idOf("cover")}")
        // The first page holds 20 of the 29 images.
        waitForText("已浏览 20 / 共 29 项")

        compose.onNodeWithTag("media_folder_图片").performClick()
        waitForTag("media_folder_图片/相册")
        waitForTag("media_grid_item_${s.idOf("red")}")
        // Index 19 is the last item of a 20-item page; scrolling to it is what asks for the next
        // page, and the folder's total is then waited for.
        compose.onNodeWithTag("media_thumbnail_grid").performScrollToIndex(19)
        waitForText("共 28 项")

        compose.onNodeWithTag("media_folder_图片/相册").performClick()
        // The album holds exactly the 25 copies.
        waitForText("共 25 项")
        // Segment 0 leads back to 图片, where the album's folder tile appears again; the back button
        // then goes up to the root.
        compose.onNodeWithTag("breadcrumb_segment_0").performClick()
        waitForTag("media_folder_图片/相册")
        compose.onNodeWithTag("media_browser_back_button").performClick()
        waitForTag("media_folder_图片")
    }

    @Test
    fun unreachableServerShowsTheOverlayUntilItAnswersAgain() = StandInServer().use { s ->
        s.loginAs()
        val prefs = PrefManager(StandInServer.context())
        // Port 1 on the loopback address refuses the connection, so the server check fails and the
        // overlay appears.
        prefs.setBaseUrl("http://127.0.0.1:1")
        var chatAsked = false
        // Unconfined runs the collector on the thread that emits, so the flag is set as soon as
        // the request is emitted.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { ChatEntryNavigator.requests.collect { chatAsked = true } }
        showImageBrowser()
        waitForTag("nas_overlay_contact_admin")
        compose.onNodeWithTag("nas_overlay_contact_admin").performClick()
        waitFor { chatAsked }
        // Cancelled so the collector does not outlive the test.
        collector.cancel()

        prefs.setBaseUrl(s.baseUrl)
        // Retry uses the restored base URL.
        compose.onNodeWithTag("nas_overlay_retry").performClick()
        waitForTag("media_folder_图片")
        // The folders can come before the NAS status check that clears the overlay finishes.
        waitFor { compose.onAllNodesWithTag("nas_status_overlay").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun opensAnImageOfTheFolderAndFavoritesIt() = StandInServer().use { s ->
        s.loginAs()
        showImageBrowser()
        waitForTag("media_folder_图片")
        compose.onNodeWithTag("media_folder_图片").performClick()
        waitForTag("media_folder_图片/旅行")
        val red = s.idOf("red")
        compose.onNodeWithTag("media_grid_item_$red").performClick()

        // The pager runs over the folder's three images: gradient, red, 旅行/sunset.
        waitForText("当前第 2 个 / 共 3 个")
        compose.onNodeWithTag("viewer_favorite_button").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "已收藏" }
        // The server's first favorite must be the image that was open in the viewer.
        assertEquals(red, JSONObject(s.call("GET", "api/favorites")).getJSONArray("data").getJSONObject(0).getString("mediaId"))
    }

    @Test
    fun aRefusedMediaListIsAFailureAndNotAnEmptyFolder() = StandInServer().use { s ->
        // Not logged in: the server answers the list with 401.
        val result = runBlocking { MediaRepository(StandInServer.context()).fetchMediaDirectory("", MediaType.IMAGE.apiType) }
        // The result's text is the assertion message, so a success that should have failed shows
        // what was returned.
        assertTrue(result.toString(), result.isFailure)
    }

    @Test
    fun shuffledPagingAddsPageOneWhenItComesAfterTheOtherPage() = StandInServer().use { s ->
        s.loginAs()
        val album = File(s.media, "图片/相册").apply { mkdirs() }
        repeat(25) { File(s.media, "图片/red.png").copyTo(File(album, "p%02d.png".format(it))) }
        s.call("POST", "api/admin/nas/sync")
        while (JSONObject(s.call("GET", "api/admin/nas/sync/status")).optString("status") != "done") Thread.sleep(50)
        showImageBrowser()
        // 29 images: the page order is 1, 2; the shuffle shows page 2, whose end asks for page 1 to be added.
        waitForText("已浏览 20 / 共 29 项")
        // Tapping the shuffle button reorders the pages.
        compose.onNodeWithText("随机").performClick()
        // Matched as the whole text, so it finds the label only once it reads exactly this, not
        // the partial form seen before the shuffle.
        waitForText("共 29 项")
    }
}
