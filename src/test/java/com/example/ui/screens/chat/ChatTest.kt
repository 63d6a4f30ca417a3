/*
 * Runs the chat flow end to end against a fresh Python server per test.
 * ChatEntryNavigator.requestChat opens chat for whoever is logged in, and the tests switch user by
 * logging in over HTTP between steps. The first test sends as a user, then as the admin reads the
 * session list with its unread badge, replies, and deletes the reply. The second starts a session
 * from the admin's user picker and then deletes the session. Every UI action is checked on the
 * server through the chat API.
 */
package com.example.ui.screens.chat

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.example.MainActivity
import com.example.data.AdminRepository
import com.example.data.ChatRepository
import com.example.testutil.StandInServer
import com.example.ui.navigation.ChatEntryNavigator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Opted in for the experimental waitUntilAtLeastOneExists and waitUntilDoesNotExist.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun freshSingletons() {
        // Each test has a fresh Application and server; the repositories must not keep the last one's client.
        listOf(ChatRepository::class.java, AdminRepository::class.java).forEach {
            // Runs before each test's StandInServer is built, and StandInServer clears
            // ChatRepository again.
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /**
     * Messages between the logged-in account and partner as the server sees them; which account
     * that is depends on the last loginAs.
     */
    private fun StandInServer.messagesWith(partner: Int) =
        JSONObject(call("GET", "api/chat/messages?user_id=$partner")).getJSONArray("data")

    private fun StandInServer.newUser(name: String) {
        // Creating users needs the admin token, so the admin stays logged in afterwards until
        // another loginAs.
        loginAs()
        call("POST", "api/admin/users", JSONObject().put("username", name).put("password", "pw123456").toString())
    }

    /**
     * Fails the test if no node with the tag exists within 10 s.
     */
    private fun waitFor(tag: String) = compose.waitUntilAtLeastOneExists(hasTestTag(tag), 10_000)

    @Test
    fun aUsersMessageReachesTheAdminWithAnUnreadCountAndAnOwnReplyIsDeletedOnTheServer() = StandInServer().use { s ->
        ChatEntryNavigator.requestChat() // logged out: login first
        waitFor("login_username_input")
        s.newUser("alice")
        s.loginAs("alice", "pw123456")
        // A user gets the chat with the admin.
        ChatEntryNavigator.requestChat()
        // A title of "管理员" shows that a plain user goes straight to a chat with the admin.
        compose.waitUntilAtLeastOneExists(hasTestTag("chat_detail_title") and hasText("管理员"), 10_000)
        // Sends with an empty input first. The next wait expects exactly one message, so the empty
        // send must post nothing.
        compose.onNodeWithTag("chat_send_button").performClick()
        compose.onNodeWithTag("chat_input").performTextInput("你好，管理员")
        compose.onNodeWithTag("chat_send_button").performClick()
        // 27 is the admin, the account this user writes to.
        compose.waitUntil(10_000) { s.messagesWith(27).length() == 1 }
        assertEquals("你好，管理员", s.messagesWith(27).getJSONObject(0).getString("content"))

        // The admin gets the list: alice's session with one unread message.
        s.loginAs()
        ChatEntryNavigator.requestChat()
        waitFor("chat_session_item_28")
        val badge = hasTestTag("unread_notification_badge") and hasAnyAncestor(hasTestTag("chat_session_item_28"))
        // The "1" must sit inside the badge within alice's row. The unmerged tree makes the
        // badge's own text node reachable.
        compose.onNode(hasText("1") and hasAnyAncestor(badge), useUnmergedTree = true).assertExists()
        compose.onNodeWithTag("chat_session_item_28").performClick()
        compose.waitUntilAtLeastOneExists(hasText("你好，管理员"), 10_000)

        compose.onNodeWithTag("chat_input").performTextInput("收到")
        compose.onNodeWithTag("chat_send_button").performClick()
        compose.waitUntil(10_000) { s.messagesWith(28).length() == 2 }
        // Takes index 0 as the reply just sent, which relies on the server listing newest first.
        val replyId = s.messagesWith(28).getJSONObject(0).getString("id")
        compose.waitUntilAtLeastOneExists(hasTestTag("chat_message_$replyId"), 10_000)
        // A long press opens the message's actions, where delete then needs a confirm.
        compose.onNodeWithTag("chat_message_$replyId").performTouchInput { longClick() }
        compose.onNodeWithTag("chat_message_delete_action").performClick()
        compose.onNodeWithTag("chat_message_delete_confirm").performClick()
        // The delete is checked on the server first, then on the screen.
        compose.waitUntil(10_000) { s.messagesWith(28).length() == 1 }
        compose.waitUntilDoesNotExist(hasTestTag("chat_message_$replyId"), 10_000)
    }

    @Test
    fun theAdminStartsAChatFromTheUserPickerAndDeletesTheSession() = StandInServer().use { s ->
        s.newUser("bob")
        ChatEntryNavigator.requestChat()
        waitFor("chat_new_session_button")
        compose.onNodeWithTag("chat_new_session_button").performClick()
        compose.waitUntilAtLeastOneExists(hasText("bob"), 10_000)
        compose.onNodeWithText("自己").performClick() // the admin's own row does nothing
        compose.onNodeWithText("bob").performClick()
        compose.waitUntilAtLeastOneExists(hasTestTag("chat_detail_title") and hasText("bob"), 10_000)
        compose.onNodeWithTag("chat_input").performTextInput("hi bob")
        compose.onNodeWithTag("chat_send_button").performClick()
        // 28 is bob, the first account created after the admin.
        compose.waitUntil(10_000) { s.messagesWith(28).length() == 1 }

        // Back to the session list, where bob's new session now has a delete button.
        compose.onNodeWithTag("chat_detail_back_button").performClick()
        waitFor("chat_session_delete_28")
        compose.onNodeWithTag("chat_session_delete_28").performClick()
        compose.onNodeWithTag("chat_session_delete_confirm").performClick()
        compose.waitUntilDoesNotExist(hasTestTag("chat_session_item_28"), 10_000)
        // No sessions remain on the server for the admin.
        assertEquals(0, JSONObject(s.call("GET", "api/chat/sessions")).getJSONArray("data").length())
    }
}
