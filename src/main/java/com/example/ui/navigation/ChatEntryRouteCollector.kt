/*
 * Lets a Flow<Unit> of chat-entry requests collect straight into this class: each emission reads
 * the cached login state from PrefManager again and makes one navigation call. Because the prefs
 * are reread every time, a login, logout or role change between emissions takes effect on the next
 * one.
 */
package com.example.ui.navigation

import android.content.Context

import androidx.navigation.NavHostController

import com.example.data.local.PrefManager

import kotlinx.coroutines.flow.FlowCollector

internal class ChatEntryRouteCollector(
    private val chatEntryContext: Context,
    private val navController: NavHostController
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        val pref = PrefManager(chatEntryContext)
        val username = pref.getCachedUsername()
        val isLoggedIn = !username.isNullOrBlank()
        // A null role becomes an empty string, which never matches admin.
        val role = pref.getCachedRole() ?: ""
        // Either a cached admin role or the username admin, in any letter case, counts as admin.
        val isAdmin = role.equals("admin", ignoreCase = true) || username.equals("admin", ignoreCase = true)

        // A missing or blank cached username routes to login; admins get the session list, others
        // the fixed chat.
        navController.navigate(
            if (!isLoggedIn) {
                Screen.Login.route
            } else {
                if (isAdmin) Screen.ChatSessionList.route else Screen.ChatDetail.createRoute(
                    userId = "27",
                    userName = "adminmy",
                    remark = ""
                )
            }
        ) {
            // launchSingleTop stops repeated emissions from stacking a second copy of a
            // destination that is already on top.
            launchSingleTop = true
        }
    }
}
