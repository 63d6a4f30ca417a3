/*
 * Robolectric tests that mount the text reader and video player overlays directly in MainActivity,
 * each against a StandInServer that the test logs into and asks for its sample files. A test finds
 * a file through the server's search endpoint and builds a MediaRepository on the test
 * application's context. It then drives the overlay by test tags, waiting on semantics nodes
 * because content arrives asynchronously. The repository singletons are cleared before and after
 * every test, so no test inherits one. Assertions read the UI, the server's own endpoints such as
 * history, and the media client's connection pool.
 */
package com.example.ui.screens.media.viewers

import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import com.example.MainActivity
import com.example.data.DownloadRepository
import com.example.data.FavoriteRepository
import com.example.data.HistoryRepository
import com.example.data.MediaFileItem
import com.example.data.MediaRepository
import com.example.data.remote.ApiClient
import com.example.testutil.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
class MediaViewersTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The app's singletons outlive one test's Application under Robolectric: each test starts them
     * afresh and leaves none behind for the next test.
     */
    @Before
    @After
    fun freshSingletons() {
        // Reflection writes null into each static holder field. The field names differ in case per
        // class ("instance" against "INSTANCE") and must match the declared field exactly, or
        // getDeclaredField throws and the test fails before its body runs.
        mapOf(HistoryRepository::class.java to "instance", FavoriteRepository::class.java to "INSTANCE", DownloadRepository::class.java to "instance")
            .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
    }

    /**
     * Takes the first row of the search result, so a keyword must bring the wanted file up first.
     * An empty list makes getJSONObject(0) throw. The last MediaFileItem argument is always an
     * empty string here.
     */
    private fun StandInServer.file(keyword: String): MediaFileItem {
        // The keyword is URL-encoded as UTF-8 because the sample keywords are non-ASCII and must
        // be escaped to sit in the query string.
        val row = JSONObject(call("GET", "api/media/search?keyword=" + URLEncoder.encode(keyword, "UTF-8")))
            .getJSONObject("data").getJSONArray("list").getJSONObject(0)
        return MediaFileItem(row.getString("id"), row.getString("name"), row.getString("path"), row.getString("type"), row.getLong("size"), "")
    }

    /** Puts the overlay in place of the app's screen, in the activity the app runs in. */
    private fun show(content: @Composable () -> Unit) = compose.runOnUiThread { compose.activity.setContent(content = content) }

    /**
     * Polls for up to 15 s until some node has the tag and contains the text as a substring. With
     * an empty text, any node carrying the tag matches, so the wait only ensures that content has
     * appeared.
     */
    private fun waitForText(tag: String, text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasTestTag(tag) and hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun readerShowsTheFirstChunkAndKeepsABookmarkAfterReopening(): Unit = StandInServer().use { s ->
        s.loginAs()
        val novel = s.file("第一章")
        val repository = MediaRepository(StandInServer.context())
        // Compose state lets onClose remove the overlay and lets the test compose a new one by
        // setting it back to true. The second overlay is a fresh composition, so the bookmark it
        // lists must come from storage.
        var open by mutableStateOf(true)
        show { if (open) MediaTextReaderOverlay(novel, repository, onClose = { open = false }) }
        waitForText("reader_content_text", "第1章 木鱼声声")
        compose.onNodeWithTag("reader_add_bookmark_button").performClick()
        compose.onNodeWithTag("reader_close_button").performClick()
        // Zero nodes with the overlay tag proves that onClose took the overlay out of composition.
        compose.onAllNodesWithTag("text_reader_overlay").assertCountEquals(0)

        // The reopened overlay loads the text again, and the bookmark list is opened only after
        // that load.
        open = true
        waitForText("reader_content_text", "第1章 木鱼声声")
        compose.onNodeWithTag("reader_bookmark_list_button").performClick()
        // Exactly one row must appear: the bookmark added before closing, neither lost nor doubled
        // by the reopen.
        compose.onAllNodesWithTag("reader_bookmark_row").assertCountEquals(1)
    }

    @Test
    fun switchingTheEncodingReadsAGbkFileRight(): Unit = StandInServer().use { s ->
        s.loginAs()
        val book = s.file("旧书-gbk")
        val repository = MediaRepository(StandInServer.context())
        show { MediaTextReaderOverlay(book, repository, onClose = {}) }
        // The empty text matches as soon as any content shows, so this waits for the first load in
        // the default charset.
        waitForText("reader_content_text", "")
        // The first load must not decode the GBK bytes into the chapter heading, or the switch
        // below would prove nothing.
        compose.onAllNodes(hasText("第1章 木鱼声声", substring = true)).assertCountEquals(0)
        // A single tap on the charset button must switch to an encoding under which the heading
        // appears.
        compose.onNodeWithTag("reader_charset_button").performClick()
        waitForText("reader_content_text", "第1章 木鱼声声")
    }

    @Test
    fun playerFetchesTheStreamWithTheTokenAndFlushesHistoryOnClose(): Unit = StandInServer().use { s ->
        s.loginAs()
        val video = s.file("短片-01")
        // The same repository builds the first URL and, through resolveStreamUrl, any later one,
        // so every request URL comes from buildStreamUrl for this id.
        val repository = MediaRepository(StandInServer.context())
        var open by mutableStateOf(true)
        show {
            if (open) {
                MediaVideoPlayerOverlay(
                    file = video,
                    streamUrl = repository.buildStreamUrl(video.id),
                    onClose = { open = false },
                    resolveStreamUrl = repository::buildStreamUrl
                )
            }
        }
        // The stand-in answered the player's request for this id with the token (no 401 or 404 text);
        // the sample is no decodable video, so the player ends with its generic error.
        waitForText("video_error_text", "视频播放失败")
        // A double tap on the right half seeks +10 s; closing flushes the watch progress to history.
        compose.onNodeWithTag("video_player_overlay").performTouchInput { doubleClick(centerRight - Offset(20f, 0f)) }
        // Closing sets open to false, which removes the player. Its history write is not awaited
        // here, so the check below polls.
        compose.onNodeWithTag("video_player_close_button").performClick()
        compose.onAllNodesWithTag("video_player_overlay").assertCountEquals(0)
        // Polls the server's history for up to 10 s. The match is on raw JSON text, so it depends
        // on the server writing a space after the colon and a comma right after the numeric id.
        compose.waitUntil(10_000) { s.call("GET", "api/history").contains("\"mediaId\": ${video.id},") }
    }

    @Test
    fun aRefusedTextLoadGivesItsConnectionBack(): Unit = StandInServer().use { s ->
        s.loginAs()
        val novel = s.file("第一章")
        // The file left the NAS after the list was loaded: its stream answers 404.
        s.media.walk().first { it.name == novel.name }.delete()
        // runBlocking waits for the suspend call. The Result must be a failure, and its text is
        // the message if it is not.
        val result = runBlocking { MediaRepository(StandInServer.context()).fetchTextContent(novel.id) }
        assertTrue(result.toString(), result.isFailure)
        // The pool is read from mediaOkHttpClient of ApiClient.getInstance for the same context
        // the repository was built on.
        val pool = ApiClient.getInstance(StandInServer.context()).mediaOkHttpClient.connectionPool
        // Every connection in the pool must be idle once the failed call has finished. Equal
        // counts also hold for an empty pool.
        assertEquals("connections still held by a finished call", pool.idleConnectionCount(), pool.connectionCount())
    }

    @Test
    fun aBookmarkJumpOnATextThatFitsTheScreenEndsAtItsTop(): Unit = StandInServer().use { s ->
        s.loginAs()
        // Twelve short lines are meant to fit the screen at the smallest font. Writing the file
        // alone does not make it searchable; the index sync below does.
        File(s.media, "小说/短篇.txt").writeText((1..12).joinToString("\n") { "第${it}行 木鱼" })
        s.call("POST", "api/admin/nas/sync")
        // Polls every 50 ms until the sync status reads done. optString gives an empty string when
        // status is missing, which keeps the loop waiting.
        while (JSONObject(s.call("GET", "api/admin/nas/sync/status")).optString("status") != "done") Thread.sleep(50)
        val story = s.file("短篇")
        show { MediaTextReaderOverlay(story, MediaRepository(StandInServer.context()), onClose = {}) }
        waitForText("reader_content_text", "第12行")
        // onNode demands exactly one match, so the reader's page must be the only node with a
        // vertical scroll range.
        val page = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        // Opening the font size control makes its slider, the node with SetProgress, exist for the
        // helper below.
        compose.onNodeWithText("字号").performClick()
        // Sets the slider through its SetProgress action, in sp. Each call changes the layout of
        // the text that the scroll position refers to.
        val fontSize = { sp: Float -> compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(sp) } }
        // A bookmark at the end of the text in the largest font; in the smallest the text fits the screen.
        fontSize(32f)
        // Scrolls 5000 px down, further than the text reaches at 32 sp, so the position clamps to
        // the end before the bookmark is taken there.
        page.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 5000f) }
        compose.onNodeWithTag("reader_add_bookmark_button").performClick()
        fontSize(12f)
        compose.onNodeWithTag("reader_bookmark_list_button").performClick()
        // Tapping the row jumps to the stored position. At 12 sp the text fits, so the only
        // reachable offset is 0.
        compose.onNodeWithTag("reader_bookmark_row").performClick()
        // The jump has ended at the top: the text stays there when the font grows again.
        fontSize(32f)
        compose.waitForIdle()
        // value() is the current scroll offset. A result of 0 means the page stayed at the top
        // after the relayout at 32 sp, where the text could scroll again.
        assertEquals(0f, page.fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].value())
    }
}
