/*
 * Tests the main screen's tabs and navigation transitions, and the video feed's playback,
 * favoriting, stream caching and location upload. It also tests, without any UI,
 * VideoPlayerManager, StatisticsManager, VideoRepository and VideoFeedViewModel. The UI tests call
 * loginAs on the server and then tap login_button, which leads on to main. The direct tests build
 * each object themselves and drive it against the same server. waitFor drains the main looper
 * inside compose.waitUntil, with a 20 s limit, and most results are read back from the server
 * through s.call.
 */
package com.example.ui.screens.main

import android.Manifest
import android.location.Location
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.example.MainActivity
import com.example.data.VideoItem
import com.example.data.VideoRepository
import com.example.data.local.PrefManager
import com.example.data.NasDeviceStatus
import com.example.player.CacheConfig
import com.example.player.VideoPlayerManager
import com.example.statistics.StatisticsManager
import com.example.testutil.StandInServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The main looper is drained before each check because view-model coroutines resume there;
     * waitUntil throws once 20,000 ms have passed.
     */
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(timeoutMillis = 20_000) { ShadowLooper.idleMainLooper(); condition() }

    private fun exists(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    private fun openMain(s: StandInServer) {
        // loginAs comes before the tap, so the app already holds tokens when it leaves the login
        // entry.
        s.loginAs()
        compose.onNodeWithTag("login_button").performClick()
        waitFor { exists("tab_media_center") }
    }

    @Test
    fun tabsSwitchBothWaysAndEntriesOpenTheirScreens() = StandInServer().use { s ->
        openMain(s)
        // Media centre is the tab selected on arrival; the clicks that follow check that selection
        // moves both ways.
        compose.onNodeWithTag("tab_media_center").assertIsSelected()
        compose.onNodeWithTag("tab_video_feed").performClick()
        compose.onNodeWithTag("tab_video_feed").assertIsSelected()
        compose.onNodeWithTag("tab_media_center").performClick()
        compose.onNodeWithTag("tab_media_center").assertIsSelected()
        compose.onNodeWithTag("area_image").performClick()
        waitFor { exists("media_browser_back_button") }
        compose.onNodeWithTag("media_browser_back_button").performClick()
        waitFor { exists("entry_logout") }
        compose.onNodeWithTag("entry_logout").performScrollTo().performClick()
        // After logging out from main, the screen showing daily_merit_count is the one that
        // appears.
        waitFor { exists("daily_merit_count") }
    }

    @Test
    fun aPushedScreenEntersFromTheRightAndMainLeavesToTheLeft() = StandInServer().use { s ->
        openMain(s)
        // Turning off auto-advance freezes the animation clock, so a frame in the middle of the
        // transition can be measured.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithTag("area_image").performClick()
        compose.mainClock.advanceTimeBy(150) // half of the 300 ms slide
        // At 150 ms both screens are still in the tree. Main's right edge lying left of the pushed
        // screen's left edge shows main moving out to the left while the new screen comes in from
        // the right.
        assertTrue(compose.onNodeWithTag("tab_media_center").fetchSemanticsNode().boundsInRoot.right <
            compose.onNodeWithTag("media_browser_back_button").fetchSemanticsNode().boundsInRoot.left)
        // Auto-advance is turned back on so the rule's idle handling advances time again.
        compose.mainClock.autoAdvance = true
    }

    @Test
    fun feedPlaysServerVideosFavoritesTheCurrentOneAndUploadsTheLocation() = StandInServer().use { s ->
        val app = StandInServer.context() as android.app.Application
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val system = app.getSystemService(android.location.LocationManager::class.java)
        // A GPS fix at 31.23, 121.47 with the fine-location permission granted; the server's user
        // row is later expected to hold this latitude with source GPS.
        shadowOf(system).simulateLocation(Location("gps").apply { latitude = 31.23; longitude = 121.47; time = 1L })
        openMain(s)
        // Reads page 1's first item from the server so the test knows which name the feed must
        // show.
        val first = JSONObject(s.call("GET", "api/media/random?page=1")).getJSONArray("data").getJSONObject(0)
        compose.onNodeWithTag("tab_video_feed").performClick()
        waitFor { compose.onAllNodesWithText(first.getString("name")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithTag("feed_favorite").performClick()
        // The match is on text, so it expects the server's formatting, with a space after the
        // colon and a numeric mediaId.
        waitFor { s.call("GET", "api/favorites").contains("\"mediaId\": ${first.getInt("id")}") }
        waitFor { ShadowToast.getTextOfLatestToast() == "已收藏" }
        // The player fetched the stream with the token (the server refuses it without) into its cache.
        waitFor { CacheConfig.cacheSizeBytes(app) > 0 }
        waitFor { s.call("GET", "api/admin/users").contains("\"latitude\": 31.23") }
        // Row 0 of the admin user list must carry location_source "GPS", because the fix came from
        // the gps provider.
        assertEquals("GPS", JSONObject(s.call("GET", "api/admin/users")).getJSONArray("data")
            .getJSONObject(0).optString("location_source"))
    }

    // ── The feed's player and data under it, driven directly (no video decodes here) ──

    private fun StandInServer.randomVideos(): List<VideoItem> {
        // Maps page 1 to VideoItem objects with the type "video" and empty last two fields. The id
        // is read as a string, which is the form the manager and statistics APIs take.
        val rows = JSONObject(call("GET", "api/media/random?page=1")).getJSONArray("data")
        return (0 until rows.length()).map { rows.getJSONObject(it) }
            .map { VideoItem(it.getString("id"), it.getString("name"), it.getString("path"), "video", it.getLong("size"), "", "") }
    }

    @Test
    fun theSameVideosSetAgainAfterAnEmptyListAreLoadedAgain() = StandInServer().use { s ->
        s.loginAs()
        val videos = s.randomVideos()
        // The manager is released in finally, so its players are freed even when the assertion
        // fails.
        val manager = VideoPlayerManager(StandInServer.context())
        try {
            // The feed empties its list while the NAS is away, then gets the same page back.
            manager.setVideos(videos)
            manager.setVideos(emptyList())
            manager.setVideos(videos)
            // One media item on the first player shows that the repeated list was loaded again
            // rather than skipped as unchanged from the list before the empty one.
            assertEquals(1, manager.getPlayerForIndex(0).mediaItemCount)
        } finally {
            manager.release()
        }
    }

    @Test
    fun theLastSegmentOfAVideoIsReportedAtItsOwnPositionWhenTheNextOneStarts() = StandInServer().use { s ->
        s.loginAs()
        val (first, second) = s.randomVideos()
        // The constructor is not public, so reflection builds a separate instance, and init then
        // gives it the context.
        val stats = StatisticsManager::class.java.getDeclaredConstructor()
            .apply { isAccessible = true }.newInstance().apply { init(StandInServer.context()) }
        // Heartbeats of the first video up to 6.1 s, then the second video's first one.
        stats.onProgressUpdate(first.id, 5_000L, 60_000L)
        // The sleep puts more than a second between the first video's two heartbeats.
        Thread.sleep(1_100)
        stats.onProgressUpdate(first.id, 6_100L, 60_000L)
        // A heartbeat for a different id is what closes the first video's segment.
        stats.onProgressUpdate(second.id, 0L, 60_000L)
        // Passes when a history row for the first video has a positive duration and a position of
        // 6, which is the 6,100 ms of the last heartbeat in whole seconds.
        waitFor {
            val rows = JSONObject(s.call("GET", "api/history")).getJSONArray("data")
            (0 until rows.length()).map { rows.getJSONObject(it) }
                .any { it.getString("mediaId") == first.id && it.getInt("duration") > 0 && it.getInt("position") == 6 }
        }
    }

    @Test
    fun aFeedRequestCancelledInFlightEndsItsCaller() = StandInServer().use { s ->
        s.loginAs()
        // A server on the stand-in's host that takes the request and does not answer it yet.
        ServerSocket(0, 1, InetAddress.getByName(URL(s.baseUrl).host)).use { silent ->
            PrefManager(StandInServer.context()).setBaseUrl(s.baseUrl.substringBeforeLast(':') + ":" + silent.localPort)
            var wentOn = false
            val job = CoroutineScope(Dispatchers.IO).launch {
                VideoRepository(StandInServer.context()).fetchRandomVideos()
                wentOn = true
            }
            // Half a second lets the request reach the silent socket before the job is cancelled.
            Thread.sleep(500)
            runBlocking { job.cancelAndJoin() }
            // cancelAndJoin waits for the job to end, so the flag is final when read. False means
            // fetchRandomVideos did not return normally after the cancellation.
            assertFalse(wentOn)
        }
    }

    /**
     * Built inside the given store, so store.clear() runs the view model's onCleared and cancels
     * its viewModelScope.
     */
    private fun feedIn(store: ViewModelStore) =
        ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(StandInServer.context() as android.app.Application))[VideoFeedViewModel::class.java]

    @Test
    fun feedClearedWhileItsStatusCheckRunsLeavesTheStatusAlone() = StandInServer().use { s ->
        s.loginAs()
        val store = ViewModelStore()
        val feed = feedIn(store)
        // The user leaves before the NAS status answers: the cancelled check is no failure.
        store.clear()
        // Ten rounds of draining and 50 ms sleeps give a cancelled check time to write a status,
        // if it were going to.
        repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        // CHECKING is the value before any answer, so the status is unchanged by the cancellation.
        assertEquals(NasDeviceStatus.CHECKING, feed.nasStatus.value)
    }

    @Test
    fun aNewGroupWhileTheOldListsNextPageIsPendingStillLoadsMore() = StandInServer().use { s ->
        s.loginAs()
        val store = ViewModelStore()
        val feed = feedIn(store)
        feed.loadVideos()
        // Generation 1 means the first list has been loaded.
        waitFor { feed.listGeneration.value == 1 }
        // The old list's next page (nothing new in it) is still on its way when the user asks for a new group.
        feed.loadMoreVideos()
        feed.changeGroup()
        // changeGroup replaces the list, which moves the generation to 2 while the old list's next
        // page is still pending.
        waitFor { feed.listGeneration.value == 2 }
        repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        // After the stale page has had time to land, a new request must still start loading, which
        // shows the stale response did not leave loading stuck.
        feed.loadMoreVideos()
        assertTrue(feed.isLoadingMore.value)
        // Clearing the store cancels the feed's coroutines before use closes the server.
        store.clear()
    }
}
