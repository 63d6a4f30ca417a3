/*
 * Checks whether either location permission is granted and sends the newest location the system
 * already holds to the server; it never asks for a fresh fix. Callers get a plain Boolean, since
 * every failure path, exceptions included, ends as false.
 */
package com.example.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.example.data.remote.ApiClient
import com.example.data.remote.LocationUploadRequest

/**
 * 定位权限检查与位置上报（POST api/user/location）。
 */
object LocationManager {
    private const val TAG = "LocationManager"

    /** 精确或大致定位任一已授予即可 */
    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * 取系统最近一次定位并上报；无权限、无定位或请求失败时返回 false。
     */
    suspend fun uploadLastLocation(context: Context): Boolean {
        if (!hasLocationPermission(context)) return false
        return try {
            // getProviders(true) lists only enabled providers; each one's last fix is read and the
            // most recent by time wins, so a stale GPS fix loses to a newer network fix.
            val system = context.getSystemService(android.location.LocationManager::class.java) ?: return false
            val location = system.getProviders(true)
                .mapNotNull { system.getLastKnownLocation(it) }
                .maxByOrNull { it.time } ?: return false
            // Any provider other than GPS, such as network or fused, is reported as Network.
            val source = if (location.provider == android.location.LocationManager.GPS_PROVIDER) "GPS" else "Network"
            // True only for a 2xx response; the response body is not read.
            ApiClient.getInstance(context).apiService
                .uploadLocation(LocationUploadRequest(location.latitude, location.longitude, source))
                .isSuccessful
        } catch (e: Exception) {
            // The catch also covers a SecurityException if permission is revoked between the check
            // and the read.
            Log.w(TAG, "uploadLastLocation failed: ${e.message}")
            false
        }
    }
}
