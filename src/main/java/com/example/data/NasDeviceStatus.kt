package com.example.data

/**
 * Connection state of the NAS device.
 */
enum class NasDeviceStatus {
    CHECKING,
    ONLINE,
    OFFLINE,
    DISCONNECTED,
}
