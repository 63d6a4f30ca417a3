/*
 * A single Robolectric test of the speed test, reached from the video feed. It replaces the sample
 * videos with one file of known size and reindexes, so the feed has only that clip. It then runs
 * the test and checks both the total shown on screen and the total stored in PrefManager.
 */
package com.example.ui.screens.speedtest

import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.example.MainActivity
import com.example.data.local.PrefManager
import com.example.testutil.StandInServer
import com.example.testutil.await
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SpeedTestTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun speedTestFromTheFeedReadsTheStreamAndKeepsAResultOfTheBytesRead(): Unit = StandInServer().use { s ->
        s.loginAs()
        // The feed's only video: a clip under the 5 MB the test asks for, so the whole file is what
        // the server sends.
        val size = 3 * 1024 * 1024 + 12345
        // Deleting the whole video folder leaves long.mp4 as the only video once the sync has run.
        File(s.media, "视频").deleteRecursively()
        // The byte values cycle through 0 to 255 and only the count matters: 3 × 1024 × 1024 +
        // 12345 = 3158073 bytes.
        File(s.media, "视频/long.mp4").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(size) { it.toByte() })
        s.call("POST", "api/admin/nas/sync")
        // Polls every 50 ms until the index sync reports done, so the feed reads the new index.
        while (JSONObject(s.call("GET", "api/admin/nas/sync/status")).getString("status") != "done") Thread.sleep(50)

        compose.onNodeWithTag("login_button").performClick()
        compose.await(hasTestTag("tab_video_feed"))
        compose.onNodeWithTag("tab_video_feed").performClick()
        compose.await(hasTestTag("feed_speed_quality"))
        compose.onNodeWithTag("feed_speed_quality").performClick()
        compose.await(hasTestTag("speed_test_start_button"))
        compose.onNodeWithTag("speed_test_start_button").performClick()
        // 3158073 / 1048576 ≈ 3.012, shown to one decimal as 3.0 MB in a child of the
        // speed_test_result_total node.
        compose.await(hasText("3.0 MB") and hasParent(hasTestTag("speed_test_result_total")))
        val kept = PrefManager(StandInServer.context()).speedTestTotal
        // The stored total is in MB. Multiplying 3.0118 by 1024 × 1024 and truncating to Long must
        // give back 3158073, so the exact byte count was kept and not the rounded figure on
        // screen.
        assertEquals(size.toLong(), (kept * 1024 * 1024).toLong())
    }
}
