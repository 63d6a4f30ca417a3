/*
 * Backs a NAS power screen by holding one immutable state snapshot in a StateFlow and sending
 * one-off messages through a SharedFlow. The status is fetched once when the view model is
 * created, and again after each accepted power command. Every update replaces the snapshot with a
 * copy, so fields that a step does not name keep their earlier values. The power commands share
 * the two in-progress flags, so only one command can run at a time.
 */
package com.example.ui.screens.nas

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.remote.ApiClient
import java.net.ConnectException
import java.net.SocketTimeoutException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NasPowerControlViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Created once with the view model and shared by the status request and both power commands.
     */
    private val apiClient = ApiClient.getInstance(application)

    private val _uiState = MutableStateFlow(NasPowerUiState())
    val uiState: StateFlow<NasPowerUiState> = _uiState.asStateFlow()

    /**
     * Has no replay and no buffer, so a message sent while nothing is collecting is dropped rather
     * than queued.
     */
    private val _toastEvent = MutableSharedFlow<String>()
    val toastEvent: SharedFlow<String> = _toastEvent.asSharedFlow()

    init {
        fetchNasStatus()
    }

    fun fetchNasStatus() {
        // Set before the coroutine starts, so the loading state shows at once; the previous
        // statusType stays visible until the result replaces it.
        _uiState.value = _uiState.value.copy(isStatusLoading = true, errorMessage = null)
        viewModelScope.launch {
            try {
                val response = apiClient.apiService.getNasStatus()
                if (response.isSuccessful && response.body() != null) {
                    // The null check just above makes this non-null assertion succeed.
                    val dto = response.body()!!
                    
                    // Compatible reading of various field names
                    val rawStatus = (dto.status ?: dto.data?.status ?: dto.power ?: dto.data?.power ?: "").trim()
                    // Trimmed so that an uptime made only of whitespace counts as absent in the
                    // parser and the formatter.
                    val rawUptime = (dto.uptime ?: dto.data?.uptime ?: "").trim()
                    // A missing value becomes 0, which both helpers read as "no uptime given".
                    val uptimeSeconds = dto.uptimeSeconds ?: dto.data?.uptimeSeconds ?: 0L
                    val isOnlineFlag = dto.isOnline ?: dto.data?.isOnline

                    val statusType = parseStatusType(rawStatus, isOnlineFlag, uptimeSeconds, rawUptime)
                    val formattedUptime = formatUptimeDisplay(rawUptime, uptimeSeconds)

                    _uiState.value = _uiState.value.copy(
                        isStatusLoading = false,
                        statusType = statusType,
                        uptimeText = formattedUptime,
                        statusRawText = rawStatus,
                        errorMessage = null
                    )
                } else {
                    val code = response.code()
                    val errMsg = when (code) {
                        // These codes get the "cannot reach device" message, and any other
                        // non-success code gets the generic one; both set the status to UNKNOWN.
                        404, 502, 503, 504 -> "无法连接到 NAS 设备 (HTTP $code)"
                        else -> "获取状态失败 (HTTP $code)"
                    }
                    _uiState.value = _uiState.value.copy(
                        isStatusLoading = false,
                        statusType = NasStatusType.UNKNOWN,
                        errorMessage = errMsg
                    )
                }
            } catch (e: Exception) {
                // The two specific types are matched first, and any other exception falls back to
                // its own message, or to a fixed text when that is null.
                val msg = when (e) {
                    is SocketTimeoutException -> "请求超时，请检查网络"
                    is ConnectException -> "无法连接至服务器"
                    else -> e.localizedMessage ?: "网络异常，无法获取 NAS 状态"
                }
                _uiState.value = _uiState.value.copy(
                    isStatusLoading = false,
                    statusType = NasStatusType.UNKNOWN,
                    errorMessage = msg
                )
            }
        }
    }

    fun powerOn() {
        // Refuses a new command while either command is still in flight, which also blocks double
        // taps.
        if (_uiState.value.isPoweringOn || _uiState.value.isPoweringOff) return
        _uiState.value = _uiState.value.copy(isPoweringOn = true)

        viewModelScope.launch {
            try {
                val response = apiClient.apiService.nasPowerOn()
                if (response.isSuccessful) {
                    val msg = response.body()?.message ?: "远程开机指令已发送"
                    _toastEvent.emit(msg)
                    // Only starts another coroutine, so the finally block clears the flag before
                    // the refreshed status comes back.
                    fetchNasStatus()
                } else {
                    _toastEvent.emit("开机失败 (HTTP ${response.code()})")
                }
            } catch (e: Exception) {
                val errDesc = when (e) {
                    is SocketTimeoutException -> "请求超时"
                    is ConnectException -> "无法连接至服务器"
                    else -> "开机失败: ${e.localizedMessage ?: "网络错误"}"
                }
                _toastEvent.emit(errDesc)
            } finally {
                // Runs on success, on HTTP failure and on exception alike, so the buttons are
                // always re-enabled.
                _uiState.value = _uiState.value.copy(isPoweringOn = false)
            }
        }
    }

    fun powerOff() {
        // Uses the same shared guard as powerOn, so an off request is ignored while powering on.
        if (_uiState.value.isPoweringOn || _uiState.value.isPoweringOff) return
        _uiState.value = _uiState.value.copy(isPoweringOff = true)

        viewModelScope.launch {
            try {
                val response = apiClient.apiService.nasPowerOff()
                if (response.isSuccessful) {
                    val msg = response.body()?.message ?: "关机指令已发送"
                    _toastEvent.emit(msg)
                    fetchNasStatus()
                } else {
                    _toastEvent.emit("关机失败 (HTTP ${response.code()})")
                }
            } catch (e: Exception) {
                val errDesc = when (e) {
                    is SocketTimeoutException -> "请求超时"
                    is ConnectException -> "无法连接至服务器"
                    else -> "关机失败: ${e.localizedMessage ?: "网络错误"}"
                }
                _toastEvent.emit(errDesc)
            } finally {
                _uiState.value = _uiState.value.copy(isPoweringOff = false)
            }
        }
    }

    /**
     * Checks run in order: an explicit online flag or a running keyword wins first. For example,
     * "startup" contains "up" and gives RUNNING before the off-words are ever tested.
     */
    private fun parseStatusType(
        rawStatus: String,
        isOnline: Boolean?,
        uptimeSec: Long,
        rawUptime: String
    ): NasStatusType {
        // Lowercased so that English keywords match in any case; the Chinese keywords are not
        // affected.
        val lowerStatus = rawStatus.lowercase()
        
        // Running variants
        if (isOnline == true || 
            lowerStatus.contains("running") || 
            lowerStatus.contains("online") || 
            lowerStatus.contains("up") || 
            lowerStatus.contains("运行")) {
            return NasStatusType.RUNNING
        }
        
        // Shutdown variants
        if (isOnline == false || 
            lowerStatus.contains("offline") || 
            lowerStatus.contains("shutdown") || 
            lowerStatus.contains("down") || 
            lowerStatus.contains("off") || 
            lowerStatus.contains("关机")) {
            return NasStatusType.SHUTDOWN
        }

        // Ambiguous status, but uptime details exist
        if (uptimeSec > 0 || rawUptime.isNotBlank()) {
            return NasStatusType.RUNNING
        }

        return NasStatusType.UNKNOWN
    }

    private fun formatUptimeDisplay(rawUptime: String, uptimeSeconds: Long): String {
        // Text supplied by the server is shown as it is, ahead of the seconds count.
        if (rawUptime.isNotBlank()) {
            return rawUptime
        }
        if (uptimeSeconds > 0) {
            // For 90061 s this gives 1 day, then 3661 s left gives 1 hour, then 61 s gives 1
            // minute.
            val days = uptimeSeconds / 86400
            val hours = (uptimeSeconds % 86400) / 3600
            val mins = (uptimeSeconds % 3600) / 60
            return buildString {
                if (days > 0) append("${days}天 ")
                // Hours are shown whenever days are, so 86400 s becomes "1天 0小时 0分钟", while 59 s
                // becomes just "0分钟".
                if (hours > 0 || days > 0) append("${hours}小时 ")
                append("${mins}分钟")
            }.trim()
        }
        // An empty result means there is no uptime to display.
        return ""
    }
}
