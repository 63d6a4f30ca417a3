/*
 * Tests downloads through DownloadRepository, DownloadEngine and the Downloads screen against the
 * server. It covers completing a transfer, pausing and resuming from the part file, deleting tasks
 * with and without their files, and not overwriting a file that is already there. Both singletons
 * are cleared before every test, so each test gets instances bound to its own context. The tests
 * take the first task's id as "1" and the second's as "2". They compare the engine's local file
 * byte for byte with the file in the server's media folder, and use s.tasks() to follow the
 * server's own record of each task.
 */
package com.example.ui.screens.media

import android.os.Environment
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.example.MainActivity
import com.example.data.DownloadRepository
import com.example.data.download.DownloadEngine
import com.example.testutil.StandInServer
import com.example.ui.navigation.AppNavGraph
import com.example.ui.navigation.Screen
import com.example.ui.theme.MyApplicationTheme
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters, so every use reads whichever singleton exists for the current test.
     */
    private val context get() = StandInServer.context()
    private val repo get() = DownloadRepository.getInstance(context)
    private val engine get() = DownloadEngine.getInstance(context)

    /** The download singletons outlive one test's Application under Robolectric: each test starts them afresh. */
    @Before
    fun freshSingletons() {
        listOf(DownloadEngine::class.java, DownloadRepository::class.java).forEach {
            // Sets the static field named instance to null on each class through reflection.
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    private fun StandInServer.mediaId(name: String): String =
        JSONObject(call("GET", "api/media/search?keyword=" + java.net.URLEncoder.encode(name, "UTF-8"))).getJSONObject("data").getJSONArray("list")
            .getJSONObject(0).getString("id")

    private fun StandInServer.tasks(): JSONArray = JSONObject(call("GET", "api/downloads")).getJSONArray("data")

    /** Waits while the main looper runs what the view model hands back to it. */
    private fun waitFor(what: String, condition: () -> Boolean) =
        compose.waitUntil(what, timeoutMillis = 20_000) { ShadowLooper.idleMainLooper(); condition() }

    /**
     * A task the engine has no state for counts as not completed.
     */
    private fun completed(id: String) = engine.stateOf(id)?.status == DownloadEngine.STATUS_COMPLETED

    /** The app's own navigation graph in MainActivity, taken straight to the Downloads route. */
    private fun openDownloads() {
        lateinit var nav: NavHostController
        // Swaps the activity's content for the app's nav graph and captures its controller during
        // composition. runOnIdle waits until that composition has run, so nav is set before
        // navigate is called.
        compose.activity.setContent { MyApplicationTheme { AppNavGraph(navController = rememberNavController().also { nav = it }) } }
        compose.runOnIdle { nav.navigate(Screen.Downloads.route) }
    }

    private fun tap(tag: String) {
        // Waits for the tag first, because the list on the screen fills in asynchronously.
        waitFor(tag) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(tag).performClick()
    }

    @Test
    fun addingADownloadWritesTheSameBytesAndCompletesTheTaskOnTheServer(): Unit = StandInServer().use { s ->
        s.loginAs()
        // Result.success(true) is what downloadMedia returns when it accepts the download.
        assertEquals(Result.success(true), runBlocking { repo.downloadMedia(s.mediaId("clip-02")) })

        waitFor("completed") { completed("1") }
        assertArrayEquals(File(s.media, "视频/clip-02.mp4").readBytes(), File(engine.stateOf("1")!!.localPath).readBytes())
        waitFor("server completed") { s.tasks().getJSONObject(0).getString("status") == "completed" }
    }

    @Test
    fun pauseStopsTheDownloadAndResumeFinishesItFromThePartFile(): Unit = StandInServer(streamDelaySeconds = 1.0).use { s ->
        s.loginAs()
        runBlocking { repo.addDownload(s.mediaId("短片-01")) }
        openDownloads()
        waitFor("first bytes") { (engine.stateOf("1")?.downloadedBytes ?: 0) > 0 }
        tap("download_pause_1")

        waitFor("server paused") { s.tasks().getJSONObject(0).getString("status") == "paused" }
        // The partial data lives in part_<task id> in the app's external Downloads directory.
        val part = File(context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "part_1")
        val kept = part.length()
        Thread.sleep(2_500)
        // The length is unchanged after 2.5 s, which shows the transfer really stopped and did not
        // just report that it had.
        assertEquals(kept, part.length())
        val original = File(s.media, "视频/短片-01.mp4").readBytes()
        // kept lies from 1 to size minus 1, so the file is partly downloaded.
        assertTrue(kept in 1 until original.size)
        // Marked so the finished file shows that its head came from the part file, not from a new transfer.
        part.writeBytes(ByteArray(kept.toInt()) { 'x'.code.toByte() })

        tap("download_resume_1")
        waitFor("completed") { completed("1") }
        val done = File(engine.stateOf("1")!!.localPath).readBytes()
        // The expected result is kept 'x' bytes followed by the original from offset kept. For
        // example, if kept is 1,000 of 5,000 bytes, the file is 1,000 'x' bytes followed by
        // original bytes 1,000 to 4,999, which shows the resume appended from that offset.
        assertArrayEquals(ByteArray(kept.toInt()) { 'x'.code.toByte() } + original.copyOfRange(kept.toInt(), original.size), done)
        waitFor("server completed") { s.tasks().getJSONObject(0).getString("status") == "completed" }
        compose.onNodeWithTag("download_status_1").assertTextContains("已完成", substring = true)
    }

    @Test
    fun deleteOneKeepingItsFileThenDeleteAllWithFilesAndShowTheStoragePath(): Unit = StandInServer().use { s ->
        s.loginAs()
        runBlocking { repo.addDownload(s.mediaId("clip-02")); repo.addDownload(s.mediaId("hello")) }
        waitFor("both completed") { completed("1") && completed("2") }
        val first = File(engine.stateOf("1")!!.localPath)
        val second = File(engine.stateOf("2")!!.localPath)
        openDownloads()

        // The newest task is listed first: kept with its file, it would go before the other one if it came back.
        tap("download_delete_2")
        // Tapping the checkbox here leaves task 2's file on disk, as the final exists check shows.
        // Delete all below does not tap it, and task 1's file is removed.
        tap("downloads_delete_local_checkbox")
        tap("downloads_confirm_delete")
        waitFor("one left on the server") { s.tasks().length() == 1 }

        tap("downloads_delete_all_button")
        tap("downloads_confirm_delete")
        waitFor("none left on the server") { s.tasks().length() == 0 }
        waitFor("file deleted") { !first.exists() }
        assertTrue(second.exists())

        tap("downloads_storage_path_button")
        // The path shown must be exactly the repository's public download folder.
        compose.onNodeWithTag("downloads_storage_path").assertTextEquals(repo.publicDownloadFolderPath())
    }

    private val downloadsDir get() = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)

    @Test
    fun pauseAndAnImmediateResumeKeepOneRunningDownloadThatCompletes(): Unit = StandInServer(streamDelaySeconds = 0.3).use { s ->
        s.loginAs()
        val mediaId = s.mediaId("短片-01")
        runBlocking { repo.addDownload(mediaId) }
        waitFor("first bytes") { (engine.stateOf("1")?.downloadedBytes ?: 0) > 0 }

        // pause and start are called back to back, so start arrives while the paused transfer may
        // still be stopping. One running, non-failed transfer with an exact file is expected.
        engine.pause("1")
        engine.start("1", mediaId)
        waitFor("downloading again") { engine.stateOf("1")?.status == DownloadEngine.STATUS_DOWNLOADING }
        assertTrue(engine.isRunning("1"))
        waitFor("completed") { completed("1") }
        assertFalse(engine.isFailed("1"))
        assertArrayEquals(File(s.media, "视频/短片-01.mp4").readBytes(), File(engine.stateOf("1")!!.localPath).readBytes())
    }

    @Test
    fun deletingAllStopsTheLocalDownloadAndDropsItsPartFile(): Unit = StandInServer(streamDelaySeconds = 1.0).use { s ->
        s.loginAs()
        runBlocking { repo.addDownload(s.mediaId("短片-01")) }
        openDownloads()
        waitFor("first bytes") { (engine.stateOf("1")?.downloadedBytes ?: 0) > 0 }

        // Deleting everything in the middle of the transfer must stop the engine and remove
        // part_1, not just remove the server task.
        tap("downloads_delete_all_button")
        tap("downloads_confirm_delete")
        waitFor("none left on the server") { s.tasks().length() == 0 }
        waitFor("stopped") { !engine.isRunning("1") }
        assertFalse(File(downloadsDir, "part_1").exists())
    }

    @Test
    fun aDownloadNamedLikeAFileAlreadyThereKeepsThatFile(): Unit = StandInServer().use { s ->
        s.loginAs()
        // A file already there with the same name as the media file; it must come through the
        // download untouched.
        val mine = File(downloadsDir, "clip-02.mp4").apply { writeText("mine") }
        runBlocking { repo.downloadMedia(s.mediaId("clip-02")) }

        waitFor("completed") { completed("1") }
        assertArrayEquals("mine".toByteArray(), mine.readBytes())
        // The download still has the server's bytes, so its localPath is a different file from the
        // one above.
        assertArrayEquals(File(s.media, "视频/clip-02.mp4").readBytes(), File(engine.stateOf("1")!!.localPath).readBytes())
    }

    @Test
    fun deletingTheFilesOfMedia4LeavesThoseOfMedia42(): Unit = StandInServer().use {
        val other = File(downloadsDir, "media_42.mp4").apply { writeText("42") }
        assertEquals(0, runBlocking { repo.deleteLocalFilesForTask("media_4.mp4", "4") })
        assertTrue(other.exists())
    }
}
