/*
 * Checks the wooden-fish game that MainActivity shows on a fresh start. Taps raise the daily merit
 * count on screen and in prefs. The chosen sound is stored, and out-of-range values fall back to
 * the first sound. The hidden login entry opens login when logged out, but asks for the app-lock
 * PIN first when a token and a PIN are stored.
 */
package com.example.ui.screens.game

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.data.local.PrefManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read builds a PrefManager over the current application and sees what the
     * app has just stored.
     */
    private val prefs get() = PrefManager(ApplicationProvider.getApplicationContext())

    @Test
    fun tappingTheFishRaisesTheDailyMeritAndKeepsIt() {
        // Starts at zero because each test gets a fresh application with empty prefs.
        compose.onNodeWithTag("daily_merit_count").assertTextEquals("0")
        compose.onNodeWithTag("wooden_fish_target").performClick()
        compose.onNodeWithTag("wooden_fish_target").performClick()
        compose.onNodeWithTag("daily_merit_count").assertTextEquals("2")
        assertEquals(2, prefs.getDailyMeritCount())
    }

    @Test
    fun soundChoiceIsKeptAndClampedToTheThreeSounds() {
        compose.onNodeWithTag("sound_button").performClick()
        compose.onNodeWithTag("sound_option_3").performClick()
        assertEquals(3, prefs.getWoodenFishSound())
        // A second view model over the same application shares the stored prefs. 7 lies outside 1
        // to 3, so it is stored and shown as 1.
        val vm = GameViewModel(compose.activity.application)
        vm.selectSound(7)
        assertEquals(1, prefs.getWoodenFishSound())
        assertEquals(1, vm.soundNumber.value)
    }

    @Test
    fun hiddenEntryOpensLoginOrAsksForTheAppLockPin() {
        compose.onNodeWithTag("login_button").performClick()
        compose.onNodeWithTag("login_submit_button").assertExists()
        // Returns from the login screen to the game before the PIN case is set up.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        // A token plus a PIN is the state in which the entry must show the PIN prompt instead of
        // login.
        prefs.saveTokens("token", null)
        prefs.setAppLockPin("1234")
        compose.onNodeWithTag("login_button").performClick()
        compose.onNodeWithTag("app_lock_pin_input").performTextReplacement("4321")
        compose.onNodeWithText("确认").performClick()
        compose.onNodeWithText("密码错误，请重新输入").assertExists()
        compose.onNodeWithTag("app_lock_pin_input").performTextReplacement("1234")
        compose.onNodeWithText("确认").performClick()
        // The right PIN closes the prompt and lands on the media centre.
        compose.onNodeWithTag("app_lock_pin_input").assertDoesNotExist()
        compose.onNodeWithTag("tab_media_center").assertExists()
    }
}
