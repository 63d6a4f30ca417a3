/*
 * Converts GPS latitude and longitude into the offset system used by domestic Chinese maps. A
 * point outside a fixed degree rectangle is returned unchanged. Otherwise two polynomial-plus-sine
 * offsets are taken around the reference point at 35° N, 105° E, turned from metres into degrees,
 * and added.
 */
package com.example.ui.util

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * WGS84（GPS）坐标转 GCJ-02（高德等国内地图所用坐标系）；中国境外的坐标原样返回。
 */
object CoordinateConverter {

    private const val AXIS = 6378245.0 // 克拉索夫斯基椭球长半轴
    private const val EE = 0.00669342162296594323 // 椭球偏心率平方

    /** 返回 (纬度, 经度) */
    fun wgs84ToGcj02(lat: Double, lon: Double): Pair<Double, Double> {
        // Only a rectangle test on both axes, with no border shape: every point inside these
        // degree limits gets the offset.
        if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) return lat to lon
        val radLat = lat / 180.0 * PI
        val magic = 1 - EE * sin(radLat) * sin(radLat)
        val sqrtMagic = sqrt(magic)
        // Divides the metre offset by the meridian radius of curvature a(1−e²)/(1−e²·sin²φ)^1.5
        // and multiplies by 180/π to get degrees of latitude.
        val dLat = transformLat(lon - 105.0, lat - 35.0) * 180.0 / ((AXIS * (1 - EE)) / (magic * sqrtMagic) * PI)
        // The east offset uses the prime-vertical radius a/√(1−e²·sin²φ) times cos φ, which is the
        // radius of the latitude circle.
        val dLon = transformLon(lon - 105.0, lat - 35.0) * 180.0 / (AXIS / sqrtMagic * cos(radLat) * PI)
        return (lat + dLat) to (lon + dLon)
    }

    /**
     * x and y are degrees east of 105 and north of 35. sqrt(abs(x)) keeps the root defined for
     * points west of 105.
     */
    private fun transformLat(x: Double, y: Double): Double =
        -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) +
            (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
            (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0 +
            (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0

    private fun transformLon(x: Double, y: Double): Double =
        300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) +
            (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
            (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0 +
            (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
}
