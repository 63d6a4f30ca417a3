/*
 * Defines three NAS status values: running, shut down, or unknown.
 */
package com.example.ui.screens.nas

enum class NasStatusType { RUNNING, SHUTDOWN, UNKNOWN }
