/*
 * Holds one device record, with its last activity as display text and as a numeric timestamp, plus
 * online and onlineKnown flags.
 */
package com.example.data

data class UserDevice(
    val key: String,
    val label: String,
    val brand: String,
    val appVersion: String,
    val network: String,
    val lastActiveAt: String,
    val lastActiveTimestamp: Long,
    val ip: String,
    val online: Boolean,
    val onlineKnown: Boolean
)
