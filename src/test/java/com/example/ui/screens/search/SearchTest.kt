/*
 * A Robolectric test of the search screen against a StandInServer. It logs in, opens search from
 * Main and checks three things: typing searches after a debounce, the image filter narrows results
 * by type, and a submitted keyword is kept in history. waitFor idles the main looper on every
 * poll, so posted and delayed work, such as the debounce and the arriving results, gets to run.
 */
package com.example.ui.screens.search

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.MainActivity
import com.example.testutil.StandInServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Idling the main looper on each poll lets delayed main-thread work run; the wait gives up
     * after 20 s.
     */
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(timeoutMillis = 20_000) { ShadowLooper.idleMainLooper(); condition() }

    /**
     * Tests presence without failing on zero or several matches, unlike onNodeWithTag.
     */
    private fun exists(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun keywordWithTypeFilterFindsOnlyThatTypeAndHistoryKeepsTheKeyword() = StandInServer().use { s ->
        s.loginAs()
        compose.onNodeWithTag("login_button").performClick()
        waitFor { exists("entry_search") }
        compose.onNodeWithTag("entry_search").performScrollTo().performClick()
        waitFor { exists("search_input") }

        // "e" is in hello.txt, stripes.gif and the four sample pictures; typing searches after the debounce.
        compose.onNodeWithTag("search_input").performTextInput("e")
        waitFor { shown("hello.txt") && shown("stripes.gif") }
        compose.onNodeWithTag("search_filter_image").performClick()
        // With the image filter on, the text file must drop out while red.png stays.
        waitFor { shown("red.png") && !shown("hello.txt") }
        listOf("gradient.png", "sunset.png", "cover.png").forEach { check(shown(it)) { it } }
        // The GIF is a separate type from images, so the image filter drops stripes.gif too.
        check(!shown("stripes.gif"))

        // Submitting keeps the keyword; with the field cleared, history shows it.
        compose.onNodeWithTag("search_input").performImeAction()
        compose.onNodeWithTag("search_clear_button").performClick()
        // The tag of the history row's delete button carries the keyword, here e.
        waitFor { exists("search_history_delete_e") }
    }
}
