/*
 * Test helpers for Compose rules over MainActivity. One replaces the activity's content with a
 * fresh AppNavGraph and navigates to a route. The others poll the semantics tree, advancing
 * Robolectric's main looper, until a matching node appears.
 */
package com.example.testutil

import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.example.MainActivity
import com.example.ui.navigation.AppNavGraph
import com.example.ui.theme.MyApplicationTheme
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The app's navigation graph in MainActivity, taken straight to [route] (for screens whose entry isn't built yet). */
fun AppRule.openRoute(route: String) {
    // Set during the first composition; reading it before that would throw.
    lateinit var nav: NavHostController
    runOnUiThread {
        activity.setContent {
            MyApplicationTheme { AppNavGraph(navController = rememberNavController().also { nav = it }) }
        }
    }
    // Lets the first composition run, so nav is assigned and the graph is attached before navigate
    // is called.
    waitForIdle()
    runOnUiThread { nav.navigate(route) }
}

/** Lets the main looper's clock run (view models poll with delay) until a node matches [matcher]. */
fun AppRule.await(matcher: SemanticsMatcher) {
    // Runs at most 300 rounds of 20 ms real sleep plus 500 ms of looper time, which is about 150 s
    // of looper time before giving up.
    repeat(300) {
        if (onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()) return
        Thread.sleep(20)
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    }
    // Reached only on timeout, where assertExists fails with the matcher in its message.
    onNode(matcher, useUnmergedTree = true).assertExists()
}

/** [await] for the node tagged [tag] reading [text]. */
fun AppRule.awaitText(tag: String, text: String) = await(hasTestTag(tag) and hasText(text))
