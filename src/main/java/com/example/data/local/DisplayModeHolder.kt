/*
 * Process-wide holder of the display mode, exposed as a StateFlow and mirrored to
 * SharedPreferences. Choices are saved only after init has set prefs; calling set earlier changes
 * just the in-memory value.
 */
package com.example.data.local

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 进程内显示模式持有者，默认 BALANCED；init 后恢复并保存用户的选择。
 */
object DisplayModeHolder {
    private val _mode = MutableStateFlow(DisplayMode.BALANCED)
    val mode: StateFlow<DisplayMode> = _mode.asStateFlow()

    @Volatile private var prefs: SharedPreferences? = null

    /** 同步读当前模式（无锁，StateFlow.value 已线程安全）。 */
    val current: DisplayMode get() = _mode.value

    /** 启动时调用一次：恢复上次选择的模式。 */
    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences("display_mode", Context.MODE_PRIVATE)
        prefs = p
        // A missing or unrecognized stored key leaves the current mode unchanged.
        DisplayMode.entries.firstOrNull { it.key == p.getString("mode", null) }?.let { _mode.value = it }
    }

    fun set(mode: DisplayMode) {
        _mode.value = mode
        prefs?.edit()?.putString("mode", mode.key)?.apply()
    }
}
