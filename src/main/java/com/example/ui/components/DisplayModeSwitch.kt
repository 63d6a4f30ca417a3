/*
 * Draws a horizontal segmented switch with one tappable segment per DisplayMode entry, and
 * provides a fixed explanatory text for each mode. DisplayModeSwitch draws the rounded outer bar
 * and builds the segments in declaration order, telling each one whether it matches `selected`.
 * The caller owns the selection: the highlight only moves when the caller passes the new mode back
 * in after onSelect. Each segment tracks its own press state to flip its gradient, and animates
 * its text colour and elevation whenever isSelected changes. Test tags are "<prefix>_switch" for
 * the bar and "<prefix>_<key>" for each segment.
 */
package com.example.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.local.DisplayMode
import com.example.ui.theme.bevelHighlightStrong
import com.example.ui.theme.bevelShadowDark
import com.example.ui.theme.cardSurface
import com.example.ui.theme.cardSurfaceElevated
import com.example.ui.theme.goldDark
import com.example.ui.theme.goldGlow
import com.example.ui.theme.goldLight
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.textMuted

/**
 * 三段式浏览模式切换条（纯享 / 均衡 / 极简）。
 */
@Composable
fun DisplayModeSwitch(
    selected: DisplayMode,
    onSelect: (DisplayMode) -> Unit,
    modifier: Modifier = Modifier,
    // testTag 前缀
    testTagPrefix: String = "display_mode"
) {
    // The segments use an 11dp radius inside 3dp of padding, so 11 + 3 = 14 keeps the inner and
    // outer corners concentric.
    val shape = RoundedCornerShape(14.dp)
    // Modifier order matters here. The shadow comes before the clip so it is drawn outside the
    // rounded area. The clip comes before the background so the gradient gets rounded corners. The
    // border sits on top of the background, and the padding comes last so the segments are inset
    // 3dp inside the border.
    Row(
        modifier = modifier
            .testTag("${testTagPrefix}_switch")
            .shadow(4.dp, shape, ambientColor = Color.Black, spotColor = Color.Black)
            .clip(shape)
            .background(
                Brush.verticalGradient(listOf(cardSurface, cardSurfaceElevated))
            )
            .border(
                1.dp,
                Brush.verticalGradient(listOf(bevelShadowDark, bevelHighlightStrong)),
                shape
            )
            .padding(3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // Segment order follows the enum's declaration order, so a new DisplayMode entry gets a
        // segment here with no further change.
        DisplayMode.entries.forEach { mode ->
            val isSelected = mode == selected
            // The guard stops onSelect from firing when the segment that is already selected is
            // tapped again. For example, with BALANCED selected, tapping BALANCED does nothing.
            // The lambda captures `selected` from the current composition.
            DisplayModeSegment(
                mode = mode,
                isSelected = isSelected,
                onClick = { if (mode != selected) onSelect(mode) },
                testTag = "${testTagPrefix}_${mode.key}"
            )
        }
    }
}

@Composable
private fun DisplayModeSegment(
    mode: DisplayMode,
    isSelected: Boolean,
    onClick: () -> Unit,
    testTag: String
) {
    // Remembering the source keeps the same instance across recompositions. This matters because
    // it is shared by clickable, which emits presses, and collectIsPressedAsState, which observes
    // them.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The top and bottom gradient stops for unselected segments match the outer bar's own
    // gradient, so those segments blend into it.
    val container = if (isSelected) goldLight else cardSurface
    val containerBottom = if (isSelected) goldDark else cardSurfaceElevated
    // The selected text colour is a fixed literal rather than a theme value. Unselected text
    // animates back to textMuted.
    val textColor by animateColorAsState(
        targetValue = if (isSelected) Color(0xFF1E1400) else textMuted,
        label = "display_mode_text"
    )
    // This animates the elevation between 0 and 6 when selection changes. Unselected segments also
    // get transparent shadow colours and no border.
    val shadowElevation by animateFloatAsState(
        targetValue = if (isSelected) 6f else 0f,
        label = "display_mode_elevation"
    )

    val segShape = RoundedCornerShape(11.dp)
    // Clickable is placed before padding, so the padded area also receives taps. With indication
    // null there is no ripple, and the only press feedback is the gradient flip.
    Box(
        modifier = Modifier
            .testTag(testTag)
            .shadow(
                elevation = shadowElevation.dp,
                shape = segShape,
                ambientColor = if (isSelected) goldGlow else Color.Transparent,
                spotColor = if (isSelected) goldPrimary else Color.Transparent
            )
            .clip(segShape)
            .background(
                Brush.verticalGradient(
                    // 按下未选中的按钮时渐变上下翻转
                    if (pressed && !isSelected) listOf(containerBottom, container)
                    else listOf(container, containerBottom)
                )
            )
            // 0.dp would be a hairline, so unselected segments get no border at all
            .then(
                if (isSelected) Modifier.border(
                    width = 1.2.dp,
                    brush = Brush.verticalGradient(listOf(bevelHighlightStrong, bevelShadowDark)),
                    shape = segShape
                ) else Modifier
            )
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(vertical = 10.dp, horizontal = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        // No weight is applied, so each segment is as wide as its label plus 28dp of horizontal
        // padding. Segments therefore differ in width, and maxLines keeps each label on one line.
        Text(
            text = mode.label,
            color = textColor,
            fontSize = 13.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1
        )
    }
}

/** 三种模式的详细说明 */
fun displayModeDescription(mode: DisplayMode): String =
    when (mode) {
        // Each branch returns a fixed string: a heading sentence, two bullet lines marked with a
        // middle dot, and a closing sentence. These parts are separated by blank lines produced
        // with \n\n.
        DisplayMode.QUALITY ->
            "当前为「纯享」模式。\n\n" +
                "· 会缓存所有视频、图片、GIF 的缩略图，目录预取，滑到即可秒显。\n" +
                "· 可在「个人中心 — 预热缩略图」一次性生成全量缩略图，之后长期秒开。\n\n" +
                "网络流量与手机性能消耗最高，建议在 WiFi 下使用。"
        DisplayMode.BALANCED ->
            "当前为「均衡」模式。\n\n" +
                "· 只显示本机已缓存的缩略图，不会主动向 服务器 下载新的缩略图。\n" +
                "· 已看过的内容依然秒显；没看过的以纯色占位格显示。\n\n" +
                "兼顾观感与流量，适合日常使用。"
        // This when is an expression with no else branch, so adding a DisplayMode entry without a
        // matching branch here stops compilation.
        DisplayMode.MINIMAL ->
            "当前为「极简」模式。\n\n" +
                "· 完全不加载任何缩略图，只显示文件名与文件类型角标。\n" +
                "· 不下载图片、不解码视频，最省内存与电量。\n\n" +
                "已缓存的缩略图不会被删除，随时可切回「纯享」恢复显示。"
    }
