/*
 * Sets up the app's only activity: it starts the app-wide helpers, then sets the Compose content,
 * with the navigation graph and the update dialog inside the app theme. All helpers run before
 * setContent, so they are set up before the first screen composes.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.data.HeartbeatManager
import com.example.data.local.DisplayModeHolder
import com.example.data.update.UpdateManager
import com.example.ui.components.UpdateDialog
import com.example.ui.navigation.AppNavGraph
import com.example.ui.theme.MyApplicationTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 已存有令牌时上报 App 打开并开始心跳（未登录时 start 自行跳过）
        HeartbeatManager.start(this)
        DisplayModeHolder.init(this)
        // UpdateManager is given the application context rather than the activity, and it is
        // initialized before checkForUpdate runs.
        UpdateManager.init(applicationContext)
        UpdateManager.checkForUpdate()
        setContent {
            MyApplicationTheme {
                AppNavGraph()
                UpdateDialog()
            }
        }
    }
}
