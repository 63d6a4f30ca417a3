package com.example.ui.components

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

private class ToastCollector(private val context: Context) : FlowCollector<String> {
    /**
     * Each emitted string shows as its own short toast, in arrival order.
     */
    override suspend fun emit(value: String) {
        Toast.makeText(context, value, Toast.LENGTH_SHORT).show()
    }
}
