/*
 * Lists the two power actions a button can stand for.
 */
package com.example.ui.screens.nas

enum class ActionButtonType {
    POWER_ON,   // 开机
    POWER_OFF   // 关机
}
