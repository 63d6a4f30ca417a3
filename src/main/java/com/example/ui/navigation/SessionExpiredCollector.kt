/*
 * Handles authentication events from a flow: on session expiry it stops the heartbeat, shows a
 * long toast and navigates to the login screen.
 */
package com.example.ui.navigation

import android.content.Context
import android.widget.Toast

import androidx.navigation.NavHostController

import com.example.data.HeartbeatManager
import com.example.data.remote.AuthEvent

import kotlinx.coroutines.flow.FlowCollector

internal class SessionExpiredCollector(
    private val sessionContext: Context,
    private val navController: NavHostController
) : FlowCollector<AuthEvent> {
    override suspend fun emit(event: AuthEvent) {
        when (event) {
            AuthEvent.SessionExpired -> {
                HeartbeatManager.stop()
                Toast.makeText(
                    sessionContext,
                    "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
                    Toast.LENGTH_LONG
                ).show()
                // With inclusive false, popUpTo removes destinations above Game but keeps Game on
                // the back stack. launchSingleTop stops a second Login from stacking if expiry is
                // reported again.
                navController.navigate(Screen.Login.route) {
                    popUpTo(Screen.Game.route) { inclusive = false }
                    launchSingleTop = true
                }
            }
        }
    }
}
