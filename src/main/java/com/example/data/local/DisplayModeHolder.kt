package com.example.data.local

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 进程内显示模式持有者，默认 BALANCED。
 */
object DisplayModeHolder {
    private val _mode = MutableStateFlow(DisplayMode.BALANCED)
    val mode: StateFlow<DisplayMode> = _mode.asStateFlow()

    /** 同步读当前模式（无锁，StateFlow.value 已线程安全）。 */
    val current: DisplayMode get() = _mode.value

    /**
     * Collectors of mode see each change; setting the current mode again emits nothing, as
     * StateFlow drops equal values.
     */
    fun set(mode: DisplayMode) {
        _mode.value = mode
    }
}
