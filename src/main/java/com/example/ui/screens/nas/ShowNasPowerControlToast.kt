/*
 * Shows a short Android toast; being private, callable only within this file.
 */
package com.example.ui.screens.nas

import android.content.Context
import android.widget.Toast

private fun showNasPowerControlToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
