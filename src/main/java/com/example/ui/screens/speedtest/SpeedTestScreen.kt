/*
 * Renders a standalone network speed-test screen in Compose from the `uiState` flow of
 * `SpeedTestViewModel`. The root composable reads state on every recomposition and shows one of
 * two headers. While a test is running, `TestingHeader` shows live speed, progress, downloaded
 * amount and elapsed time. Otherwise, `ResultHeader` shows either an idle prompt or the last
 * result. The stats card and error text sit below the header, and one button triggers
 * `viewModel.startTest(mediaId)`. Private formatters turn raw byte counts, milliseconds and
 * timestamps into display strings, and the `SpeedRating.color` extension maps the four ratings
 * onto three colours.
 */
package com.example.ui.screens.speedtest

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.components.SkeuomorphicButton
import com.example.ui.components.SkeuomorphicCard
import com.example.ui.theme.bevelShadowDark
import com.example.ui.theme.canvasDark
import com.example.ui.theme.cardSurfaceSunken
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 1 MB（二进制，1024 × 1024 字节）。 */
private const val MB_DOUBLE = 1024.0 * 1024.0

/** 速度评级颜色：优良=绿，一般=黄，较差=红。 */
private val ColorExcellent = Color(0xFF4CAF50)
private val ColorFair = Color(0xFFFFC107)
private val ColorPoor = Color(0xFFF44336)

/**
 * EXCELLENT and GOOD share the same green, so only three colours reach the UI. The `when` has no
 * `else` branch, so any new rating needs a branch here before the code compiles.
 */
private val SpeedRating.color: Color
    get() = when (this) {
        SpeedRating.EXCELLENT, SpeedRating.GOOD -> ColorExcellent
        SpeedRating.FAIR -> ColorFair
        SpeedRating.POOR -> ColorPoor
    }

/** 把 B/s 格式化成人读的速度文字（≥1MB/s 用 MB/s，否则 KB/s 或 B/s）。 */
private fun formatSpeed(bytesPerSecond: Double): String = when {
    // `Locale.US` forces a dot as the decimal separator whatever the device locale is. For
    // example, 3,145,728 B/s divides to 3.0 and prints "3.0 MB/s".
    bytesPerSecond >= MB_DOUBLE -> String.format(Locale.US, "%.1f MB/s", bytesPerSecond / MB_DOUBLE)
    // KB/s values are truncated, not rounded. For example, 1,500 B/s is 1.46 KB and prints "1
    // KB/s", and 1,048,575 B/s stays in this branch as "1023 KB/s".
    bytesPerSecond >= 1024 -> "${(bytesPerSecond / 1024).toLong()} KB/s"
    else -> "${bytesPerSecond.toLong().coerceAtLeast(0)} B/s"
}

/** 字节数格式化成 "x.x MB"。 */
private fun formatMb(bytes: Long): String =
    String.format(Locale.US, "%.1f MB", bytes / MB_DOUBLE)

/** 相对时间格式化（"刚刚 / N分钟前 / N小时前 / N天前"）。 */
private fun formatRelativeTime(timestampMs: Long): String {
    // A timestamp in the future gives a negative diff, which falls into the "just now" branch.
    // Each bucket uses integer division, so 5,400,000 ms (90 minutes) shows as 1 hour.
    val diff = System.currentTimeMillis() - timestampMs
    return when {
        diff < 60_000L -> "刚刚"
        diff < 3_600_000L -> "${diff / 60_000L} 分钟前"
        diff < 86_400_000L -> "${diff / 3_600_000L} 小时前"
        else -> "${diff / 86_400_000L} 天前"
    }
}

/** 重测冷却：剩余毫秒 → "X 分 Y 秒" / "N 秒" 倒计时文字。 */
private fun formatCountdown(remainingMs: Long): String {
    // Adding 999 before dividing rounds up to whole seconds, so 1 ms remaining shows "1 秒" instead
    // of 0. For example, 61,001 ms becomes 62 s, which is 1 minute 02 seconds. Any negative input
    // ends at 0.
    val totalSeconds = ((remainingMs + 999) / 1000).coerceAtLeast(0)
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    // Seconds are zero-padded to two digits only when a minute part precedes them; a value under a
    // minute prints unpadded, such as "45 秒".
    return if (minutes > 0) {
        "$minutes 分 ${seconds.toString().padStart(2, '0')} 秒"
    } else {
        "$seconds 秒"
    }
}

/**
 * 独立网络测速页。
 *
 * - 顶栏：返回按钮 + “网络测速” 标题
 * - 测试中：当前速度、进度条、已下载量与耗时
 * - 结果卡：最高/平均速度、速度波动、下载总量、耗时、时间
 * - 主按钮：开始测速 / 测速中... / 重新测速；不可测速时禁用
 */
@Composable
fun SpeedTestScreen(
    viewModel: SpeedTestViewModel,
    mediaId: String,
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // `collectAsStateWithLifecycle` only collects while the lifecycle is at least STARTED, and
    // each new `uiState` value recomposes the whole screen.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // One formatter is remembered for the life of this composition and passed to both
    // `ResultHeader` and `StatsCard`. It captures the default locale at first composition.
    val timeFormatter = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }

    Box(modifier = modifier.fillMaxSize().background(canvasDark)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // —— 顶栏：返回 + 标题
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fixed 40 dp size keeps the touch target constant, and the test tag lets UI
                // tests press back.
                IconButton(
                    onClick = onNavigateBack,
                    modifier = Modifier.size(40.dp).testTag("speed_test_back_button"),
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                        modifier = Modifier.size(24.dp),
                        tint = textPrimary
                    )
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "网络测速",
                    color = textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // —— 主体（可滚动）
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(28.dp))

                // The two headers are mutually exclusive. A result that exists in state is not
                // shown in the header while `isTesting` is true.
                if (state.isTesting) {
                    TestingHeader(state)
                } else {
                    ResultHeader(
                        state.result,
                        state.isFreshResult,
                        timeFormatter,
                    )
                }

                Spacer(Modifier.height(24.dp))

                // —— 结果摘要卡（有结果且非测速中显示）
                state.result?.let { result ->
                    if (!state.isTesting) {
                        // The stats card needs both a non-null result and no running test, so the
                        // previous result disappears as soon as a new test starts.
                        StatsCard(result, timeFormatter)
                        Spacer(Modifier.height(20.dp))
                    }
                }

                // The error message is shown whenever it is non-null, independent of testing or
                // result state, and always above the button.
                state.errorMessage?.let { message ->
                    Text(
                        text = message,
                        modifier = Modifier.padding(bottom = 12.dp).testTag("speed_test_error"),
                        color = ColorPoor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }

                // Branch order sets priority: testing, then cooldown, then an existing result. For
                // example, with a result and 45,000 ms of cooldown, the label shows the countdown
                // rather than plain "重新测速".
                val buttonText = when {
                    state.isTesting -> "测速中..."
                    state.cooldownRemainingMs > 0 -> "重新测速（${formatCountdown(state.cooldownRemainingMs)}后可重测）"
                    state.result != null -> "重新测速"
                    else -> "开始测速"
                }
                // The label never controls whether the button is enabled; only
                // `state.canStartTest` does. A cooldown label can therefore appear on an enabled
                // button if the state says so.
                SkeuomorphicButton(
                    text = buttonText,
                    onClick = { viewModel.startTest(mediaId) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = state.canStartTest,
                    testTag = "speed_test_start_button",
                )

                Spacer(Modifier.height(16.dp))
                Text(
                    text = "测速会下载约 5MB 测试数据（仅统计流量，不保存文件）",
                    color = textMuted,
                    fontSize = 11.sp,
                )
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}

@Composable
private fun TestingHeader(state: SpeedTestUiState) {
    // The rating is derived from the live `currentSpeedBytes`, so the big number and the progress
    // fill change colour together as the speed crosses rating bands.
    val rating = SpeedRating.of(state.currentSpeedBytes.toDouble())
    Text(
        text = formatSpeed(state.currentSpeedBytes.toDouble()),
        modifier = Modifier.testTag("speed_test_current_speed"),
        color = rating.color,
        fontSize = 44.sp,
        fontWeight = FontWeight.Bold,
    )
    Text(
        text = "测速中...",
        color = textSecondary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
    )
    Spacer(Modifier.height(20.dp))
    // `progressFraction` comes straight from state; `SpeedProgressBar` clamps it, so out-of-range
    // values cannot overflow the track.
    SpeedProgressBar(progress = state.progressFraction, color = rating.color)
    Spacer(Modifier.height(10.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // Both sides use `formatMb`, so for example 2,621,440 of 5,242,880 bytes reads "2.5 MB /
        // 5.0 MB".
        Text(
            text = "已下载：${formatMb(state.downloadedBytes)} / ${formatMb(state.targetBytes)}",
            color = textSecondary,
            fontSize = 12.sp,
        )
        // Elapsed time is shown to one decimal, so 12,345 ms prints "12.3".
        Text(
            text = "耗时：${String.format(Locale.US, "%.1f", state.elapsedMs / 1000.0)} 秒",
            color = textSecondary,
            fontSize = 12.sp,
        )
    }
}

/** 结果/就绪大字区：未测过显示提示，已测显示平均速度 + 评级 + 测速时间。 */
@Composable
private fun ResultHeader(
    result: SpeedTestResult?,
    isFreshResult: Boolean,
    timeFormatter: SimpleDateFormat,
) {
    // With no result, only the icon and prompt render, and the early return skips every result
    // line below.
    if (result == null) {
        Icon(
            imageVector = Icons.Default.Public,
            contentDescription = null,
            modifier = Modifier.size(72.dp),
            tint = goldPrimary,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = "点击下方按钮开始测速",
            color = textSecondary,
            fontSize = 15.sp,
        )
        return
    }

    Text(
        text = formatSpeed(result.avgBytesPerSecond),
        modifier = Modifier.testTag("speed_test_result_avg"),
        color = result.rating.color,
        fontSize = 44.sp,
        fontWeight = FontWeight.Bold,
    )
    Text(
        text = result.rating.label,
        color = result.rating.color,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(8.dp))
    // A fresh result shows the absolute time. An older one shows relative time, computed from the
    // clock during composition, so it only changes when something else triggers a recomposition.
    Text(
        text = if (isFreshResult) {
            "测速时间：${timeFormatter.format(Date(result.timestampMs))}"
        } else {
            "上次测速：${formatRelativeTime(result.timestampMs)}"
        },
        color = textMuted,
        fontSize = 12.sp,
    )
}

/** 结果摘要卡：最高速度 / 平均速度 / 波动 / 总下载量 / 耗时 / 测速时间。 */
@Composable
private fun StatsCard(result: SpeedTestResult, timeFormatter: SimpleDateFormat) {
    // `StatsCard` is only reached with a non-null result, so every row can read its fields
    // directly.
    SkeuomorphicCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp)) {
            StatRow("最高速度", formatSpeed(result.maxBytesPerSecond), "speed_test_result_max")
            StatRow("平均速度", formatSpeed(result.avgBytesPerSecond), "speed_test_result_avg_row")
            // Fluctuation is a speed value in B/s, so it uses the same unit thresholds as the
            // maximum and average rows.
            StatRow("速度波动", formatSpeed(result.fluctuationBytesPerSecond), "speed_test_result_fluctuation")
            StatRow("下载总量", formatMb(result.totalBytes), "speed_test_result_total")
            StatRow(
                "耗时",
                String.format(Locale.US, "%.1f 秒", result.durationMs / 1000.0),
                "speed_test_result_duration",
            )
            // The last row passes `isLast` so it adds no bottom padding inside the card.
            StatRow("测速时间", timeFormatter.format(Date(result.timestampMs)), "speed_test_result_time", isLast = true)
        }
    }
}

@Composable
private fun StatRow(label: String, value: String, testTag: String, isLast: Boolean = false) {
    // Non-last rows get 12 dp of bottom padding, and the test tag covers the whole row, label and
    // value together.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = if (isLast) 0.dp else 12.dp)
            .testTag(testTag),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, color = textSecondary, fontSize = 13.sp)
        Text(text = value, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun SpeedProgressBar(progress: Float, color: Color) {
    // Clipping comes before the background so the sunken track is drawn with rounded corners, and
    // the border uses the same 5 dp shape.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(10.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(cardSurfaceSunken)
            .border(1.dp, bevelShadowDark, RoundedCornerShape(5.dp))
            .testTag("speed_test_progress"),
    ) {
        // Clamping keeps the fill inside the track: 1.3 draws a full bar, and -0.2 becomes 0.
        val normalized = progress.coerceIn(0f, 1f)
        // At zero progress no inner box is composed, so no sliver of colour appears.
        if (normalized > 0f) {
            // The fill takes the normalized fraction of the track width, and its gradient runs
            // from the rating colour at 70% alpha on the left to full opacity on the right.
            Box(
                modifier = Modifier
                    .fillMaxWidth(normalized)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(5.dp))
                    .background(
                        Brush.horizontalGradient(
                            colors = listOf(color.copy(alpha = 0.7f), color),
                        ),
                    ),
            )
        }
    }
}
