/*
 * Bridges a platform broadcast to UpdateManager without keeping any state of its own.
 */
package com.example.data.update

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 系统下载完成广播：把下载 id 交给 [UpdateManager.handleDownloadComplete]。 */
class UpdateDownloadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // When the intent has no EXTRA_DOWNLOAD_ID, -1L is forwarded unchanged.
        UpdateManager.handleDownloadComplete(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))
    }
}
