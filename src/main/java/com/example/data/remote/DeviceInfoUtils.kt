/*
 * Gathers device, screen and network details and packs them into the map that buildHeaders
 * returns. resolveDeviceModel tries the device-names library's market name, then the system
 * "device_name" setting, then Build.MODEL, and keeps the first accepted name in a volatile
 * process-wide cache. initDeviceNames is guarded by an atomic flag, so only its first call runs
 * DeviceName.init. Each probe catches its own failures and falls back to "Unknown", a 0x0 screen,
 * an empty name or "4G" rather than throwing.
 */
package com.example.data.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import com.example.BuildConfig
import com.jaredrummler.android.device.DeviceName
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 设备/网络信息采集工具（请求头等）。
 *
 * - 机型：com.jaredrummler.device-names（机型库）。
 * - 网络类型 / 屏幕尺寸：Android SDK。
 * - 调用 [resolveDeviceModel] 前应先调用 [initDeviceNames]。
 */
object DeviceInfoUtils {
    private const val TAG = "DeviceInfoUtils"
    private const val UNKNOWN = "Unknown"

    /** 已解析过的设备型号（进程级缓存）。 */
    @Volatile
    private var cachedDeviceModel: String? = null

    private val deviceNamesInitialized = AtomicBoolean(false)

    /**
     * 初始化机型库。可安全重复调用，只有首次生效。
     */
    fun initDeviceNames(context: Context) {
        // The flag flips to true before DeviceName.init runs, so concurrent callers return at once
        // and a call that throws is not attempted again.
        if (!deviceNamesInitialized.compareAndSet(false, true)) return
        try {
            DeviceName.init(context.applicationContext)
        } catch (t: Throwable) {
            Log.w(TAG, "DeviceName.init 失败（不影响上报）: ${t.message}")
        }
    }

    /**
     * 解析设备型号，依次回退：
     * 1. 机型库市场名（如 "Mi 12"）；
     * 2. 系统设备名（"设置-关于手机-设备名称"，用户可改）；
     * 3. [Build.MODEL]（最差兜底）。
     * 前两步的结果会缓存；兜底的 [Build.MODEL] 不缓存。
     */
    fun resolveDeviceModel(context: Context): String {
        // Once a library or system name has been accepted, later calls return it without querying
        // DeviceName or Settings. A Build.MODEL fallback leaves the cache null, so each such call
        // repeats both lookups.
        cachedDeviceModel?.let { return it }
        val appContext = context.applicationContext
        // A null device info, a null market name and a thrown error all become an empty string,
        // which isMeaningfulDeviceName rejects, so control moves on to the system name.
        val fromLibrary = runCatching {
            DeviceName.getDeviceInfo(appContext)?.marketName?.trim().orEmpty()
        }.getOrElse { t ->
            Log.w(TAG, "机型库查询失败: ${t.message}")
            ""
        }
        // 1. 机型库：有意义（非空且不含 Build.MODEL）
        if (isMeaningfulDeviceName(fromLibrary)) {
            cachedDeviceModel = fromLibrary
            return fromLibrary
        }

        // 2. 系统设备名（用户可见的 "设备名称"）
        val systemName = systemDeviceName(appContext)
        if (isMeaningfulDeviceName(systemName)) {
            cachedDeviceModel = systemName
            return systemName
        }

        // 3. 原始 Build.MODEL（最差兜底）
        return Build.MODEL
    }

    /** 判断解析结果是否"有意义"——非空且不含 [Build.MODEL] 型号码。 */
    private fun isMeaningfulDeviceName(name: String): Boolean {
        // Example: with Build.MODEL "ABC123", the name "ABC123 Pro" is rejected because it
        // contains the model code (case-insensitive), while "Pixel Home" is accepted. When
        // Build.MODEL is blank, any non-blank name passes.
        if (name.isBlank()) return false
        val model = Build.MODEL.orEmpty()
        // 含型号码（如 25053PC47I）视为无意义
        if (model.isNotBlank() && name.contains(model, ignoreCase = true)) return false
        return true
    }

    /**
     * 读取系统"设备名称"（设置-关于手机-设备名称），来自 Settings.Global。
     * 读取失败或不存在时返回空串。
     */
    private fun systemDeviceName(context: Context): String = runCatching {
        Settings.Global.getString(context.contentResolver, "device_name")?.trim().orEmpty()
    }.getOrElse { t ->
        Log.d(TAG, "读取系统设备名称失败: ${t.message}")
        ""
    }

    /**
     * 构建统一请求头。
     * 含 X-Screen（屏幕分辨率，格式 "WIDTHxHEIGHT"）。
     */
    fun buildHeaders(context: Context): Map<String, String> {
        // A failed screen read yields 0 to 0, which gives an X-Screen value of "0x0". A 1080 by
        // 2400 display gives "1080x2400".
        val (screenW, screenH) = getScreenSize(context)
        val model = resolveDeviceModel(context)
        // The resolved model appears both inside User-Agent and as X-Device-Model. X-Language is
        // the default Locale's toString form, such as en_US.
        return mapOf(
            "User-Agent" to "MoyuApp/${BuildConfig.VERSION_NAME} (Android ${Build.VERSION.RELEASE}; $model)",
            "X-Device-Brand" to Build.BRAND,
            "X-Device-Model" to model,
            "X-OS-Version" to Build.VERSION.RELEASE,
            "X-App-Version" to BuildConfig.VERSION_NAME,
            "X-Network" to getNetworkType(context),
            "X-Screen" to "${screenW}x${screenH}",
            "X-Language" to Locale.getDefault().toString()
        )
    }

    /** 采集当前网络类型：WiFi / 2G / 3G / 4G / 5G / Ethernet / Unknown。 */
    fun getNetworkType(context: Context): String {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return UNKNOWN
            val network = cm.activeNetwork ?: return UNKNOWN
            val caps = cm.getNetworkCapabilities(network) ?: return UNKNOWN
            // The checks run in order. A network carrying both Wi-Fi and VPN transports reports
            // "WiFi". A cellular network with a VPN transport reports "Ethernet", because the VPN
            // test comes before the cellular one.
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "Ethernet"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> cellularGeneration(context)
                else -> UNKNOWN
            }
        } catch (t: Throwable) {
            Log.w(TAG, "getNetworkType failed: ${t.message}")
            UNKNOWN
        }
    }

    /** 采集屏幕分辨率（width, height），像素。 */
    fun getScreenSize(context: Context): Pair<Int, Int> {
        return try {
            val dm = context.resources.displayMetrics
            dm.widthPixels to dm.heightPixels
        } catch (t: Throwable) {
            Log.w(TAG, "getScreenSize failed: ${t.message}")
            0 to 0
        }
    }

    /** 蜂窝网络代际（2G/3G/4G/5G）。读 dataNetworkType 需 READ_PHONE_STATE；被拒/未知时按 4G 兜底。 */
    @Suppress("DEPRECATION")
    private fun cellularGeneration(context: Context): String {
        // A missing TelephonyManager and a refused read both yield NETWORK_TYPE_UNKNOWN.
        val networkType = try {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.dataNetworkType
                ?: TelephonyManager.NETWORK_TYPE_UNKNOWN
        } catch (t: Throwable) {
            Log.d(TAG, "读取蜂窝制式被拒绝（缺少 READ_PHONE_STATE），按 4G 处理: ${t.message}")
            TelephonyManager.NETWORK_TYPE_UNKNOWN
        }
        // NETWORK_TYPE_UNKNOWN and every type not listed below, such as the CDMA or EVDO types,
        // fall through to "4G".
        return when (networkType) {
            TelephonyManager.NETWORK_TYPE_NR -> "5G"
            TelephonyManager.NETWORK_TYPE_LTE -> "4G"
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "3G"
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_GPRS -> "2G"
            else -> "4G"
        }
    }
}
