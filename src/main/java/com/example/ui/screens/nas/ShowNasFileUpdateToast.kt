package com.example.ui.screens.nas

import android.content.Context
import android.widget.Toast

/**
 * Private top-level function, so only this file can call it.
 */
private fun showNasFileUpdateToast(context: Context, message: String) {
    // Toast needs a thread with a Looper, so call this from the main thread.
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
