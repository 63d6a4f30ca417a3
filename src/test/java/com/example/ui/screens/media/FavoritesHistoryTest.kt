/*
 * Tests the favorites and history screens reached from main. Each list comes from the server,
 * selecting several items starts with a long press, and removals are checked both on the server
 * and in the grid. tap and longPress wait until exactly one node carries the tag, so an action
 * never goes to a tag that is missing or shown twice while the screen recomposes. Favorites are
 * seeded with POST api/favorites using a numeric mediaId, and ids() reads mediaId from the
 * server's data array.
 */
package com.example.ui.screens.media

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onChild
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import com.example.MainActivity
import com.example.testutil.StandInServer
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FavoritesHistoryTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun StandInServer.mediaId(name: String): String =
        JSONObject(call("GET", "api/media/search?keyword=" + java.net.URLEncoder.encode(name, "UTF-8"))).getJSONObject("data").getJSONArray("list")
            .getJSONObject(0).getString("id")

    private fun StandInServer.ids(path: String): List<String> =
        JSONObject(call("GET", path)).getJSONArray("data").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("mediaId") } }

    private fun waitFor(what: String, condition: () -> Boolean) =
        compose.waitUntil(what, timeoutMillis = 20_000) { ShadowLooper.idleMainLooper(); condition() }

    private fun shown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    /**
     * Exactly one node, not at least one, so an action never targets a tag that is shown twice.
     */
    private fun shownOnce(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().size == 1

    private fun tap(tag: String) {
        waitFor(tag) { shownOnce(tag) }
        compose.onNodeWithTag(tag).performClick()
    }

    private fun longPress(tag: String) {
        waitFor(tag) { shownOnce(tag) }
        compose.onNodeWithTag(tag).performTouchInput { longClick() }
    }

    /** Into Main the way the user goes (the hidden entry, logged in), then to an entry of the media centre. */
    private fun openFromMain(entry: String) {
        // With tokens already stored by loginAs, this tap leads on to main.
        compose.onNodeWithTag("login_button").performClick()
        waitFor("main") { shownOnce(entry) }
        // Scrolls first because the entry can lie below the visible part of main.
        compose.onNodeWithTag(entry).performScrollTo().performClick()
    }

    @Test
    fun favoritesListFromTheServerAndTheSelectedOnesAreRemovedThere(): Unit = StandInServer().use { s ->
        s.loginAs()
        val (red, clip, hello) = listOf("red", "clip-02", "hello").map { s.mediaId(it) }
        // mediaId is sent as an Int, while ids() reads it back as a string.
        listOf(red, clip, hello).forEach { s.call("POST", "api/favorites", JSONObject().put("mediaId", it.toInt()).toString()) }
        openFromMain("entry_favorites")

        waitFor("three favorites") { listOf(red, clip, hello).all { shown("media_grid_item_$it") } }
        // The badge's text sits on its child node in the unmerged tree; the photo label marks red
        // as an image.
        compose.onNodeWithTag("media_thumb_type_badge_$red", useUnmergedTree = true).onChild().assertTextEquals("照片")
        // The long press starts selection with red, and the following tap adds clip to it.
        longPress("media_grid_item_$red")
        tap("media_grid_item_$clip")
        tap("favorites_remove_selected")
        tap("favorites_confirm_remove")

        // Only hello is left on the server.
        waitFor("removed on the server") { s.ids("api/favorites") == listOf(hello) }
        waitFor("removed from the grid") { !shown("media_grid_item_$red") && !shown("media_grid_item_$clip") }
    }

    @Test
    fun anItemOpenedFromFavoritesIsInHistoryAndDeletingItThereRemovesItOnTheServer(): Unit = StandInServer().use { s ->
        s.loginAs()
        val red = s.mediaId("red")
        s.call("POST", "api/favorites", JSONObject().put("mediaId", red.toInt()).toString())
        openFromMain("entry_favorites")
        tap("media_grid_item_$red")
        // Opening the image from favorites reports it, so red is the only history entry.
        waitFor("reported on opening") { s.ids("api/history") == listOf(red) }

        // The viewer has to close before favorites' back button can be reached, and back then
        // returns to main.
        tap("image_viewer_close_button")
        waitFor("viewer closed") { !shown("image_viewer_close_button") }
        tap("favorites_back_button")
        waitFor("main") { shownOnce("entry_history") }
        compose.onNodeWithTag("entry_history").performScrollTo().performClick()
        // The long press selects red in history.
        longPress("media_grid_item_$red")
        tap("history_delete_selected")
        tap("history_confirm_delete")
        // An empty data array on the server and the empty-state node on screen are both required,
        // so neither side can pass alone.
        waitFor("deleted on the server") { JSONObject(s.call("GET", "api/history")).getJSONArray("data").length() == 0 }
        waitFor("empty list") { shown("history_empty") }
    }
}
