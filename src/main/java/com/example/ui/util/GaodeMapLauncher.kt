/*
 * Opens a location in the Gaode map app from WGS84 coordinates. openMap first rejects invalid
 * input with a toast, then converts the point to GCJ-02 via CoordinateConverter. It tries an
 * app-specific intent, then a browser intent for the web marker page, and shows a toast if both
 * fail. launch returns a boolean so openMap can move through these steps in order.
 */
package com.example.ui.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast

/**
 * 跳转高德地图 App 定位到指定坐标。
 *
 * 传入的坐标为 WGS84（GPS）坐标系，高德地图使用 GCJ-02 坐标系，
 * 需通过 [CoordinateConverter.wgs84ToGcj02] 转换后才能在地图上落在正确位置。
 *
 * 使用 `androidamap://viewMap` 协议直接拉起高德 App 的定位页，
 * 失败时降级为浏览器打开高德网页版标注页；两者都不可用时 Toast 提示。
 */
object GaodeMapLauncher {

    private const val TAG = "GaodeMapLauncher" // 日志 TAG
    private const val AMAP_PACKAGE = "com.autonavi.minimap" // 高德地图包名
    private const val SOURCE_APPLICATION = "小木鱼" // 来源应用名称
    private const val DEFAULT_POI_NAME = "目标位置" // 未提供名称时的默认标记名

    /**
     * 以 WGS84 原始坐标打开高德地图定位页。
     *
     * @param context 启动地图 Intent 的上下文
     * @param wgs84Lat 目标纬度（WGS84 GPS 坐标系）
     * @param wgs84Lon 目标经度（WGS84 GPS 坐标系）
     * @param poiName 地图上显示的标记名称
     */
    fun openMap(context: Context, wgs84Lat: Double, wgs84Lon: Double, poiName: String) {
        if (!isValidCoordinate(wgs84Lat, wgs84Lon)) {
            Log.w(TAG, "坐标无效，放弃打开地图")
            Toast.makeText(context, "暂无有效的位置坐标", Toast.LENGTH_SHORT).show()
            return
        }

        // WGS84 -> GCJ-02：高德地图所用的坐标系
        val (gcjLat, gcjLon) = CoordinateConverter.wgs84ToGcj02(wgs84Lat, wgs84Lon)
        // A blank or whitespace-only name, e.g. "  ", falls back to the default marker label, and
        // the trimmed name is URL-encoded in both URIs.
        val name = poiName.trim().ifBlank { DEFAULT_POI_NAME }
        Log.d(TAG, "打开地图: 坐标已转换")

        // 优先使用 androidamap 协议直接拉起高德 App
        val amapUri = Uri.parse(
            "androidamap://viewMap" +
                "?sourceApplication=${Uri.encode(SOURCE_APPLICATION)}" +
                "&lat=$gcjLat&lon=$gcjLon" +
                "&poiname=${Uri.encode(name)}" +
                "&dev=0"
        )
        val amapIntent = Intent(Intent.ACTION_VIEW, amapUri).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            // Limiting the intent to the map app's package makes startActivity throw when that app
            // is absent, so launch returns false and the browser fallback runs.
            setPackage(AMAP_PACKAGE)
        }
        if (launch(context, amapIntent)) return

        // 降级：浏览器打开高德网页版标注页
        val browserUri = Uri.parse(
            "https://uri.amap.com/marker" +
                "?position=$gcjLon,$gcjLat" +
                "&name=${Uri.encode(name)}" +
                "&coordinate=gaode&callnative=1" +
                "&src=moyu"
        )
        val browserIntent = Intent(Intent.ACTION_VIEW, browserUri).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
        }
        if (launch(context, browserIntent)) return

        Toast.makeText(context, "未找到可用的地图应用", Toast.LENGTH_SHORT).show()
    }

    /**
     * 启动 Intent，成功返回 true。
     */
    private fun launch(context: Context, intent: Intent): Boolean {
        return try {
            // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity, and the
            // flag is added to the caller's intent itself.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (t: Throwable) {
            Log.d(TAG, "启动失败（继续降级）: ${t.javaClass.simpleName}")
            false
        }
    }

    /**
     * 校验经纬度合法性
     */
    private fun isValidCoordinate(lat: Double, lon: Double): Boolean {
        if (lat.isNaN() || lon.isNaN()) return false
        if (lat < -90.0 || lat > 90.0) return false
        if (lon < -180.0 || lon > 180.0) return false
        // Only the exact point (0,0) is rejected as missing data, so lat 0.0 with lon 30.0 passes,
        // and bounds are inclusive, so ±90 and ±180 are accepted.
        return lat != 0.0 || lon != 0.0
    }
}
