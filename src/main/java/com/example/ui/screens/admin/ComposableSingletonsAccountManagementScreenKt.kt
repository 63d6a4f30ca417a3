package com.example.ui.screens.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.goldLight
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * One shared instance per lambda that captures nothing, so every recomposition reuses the same
 * object instead of allocating a new one. The integer passed first is the group key, repeated in
 * the field name.
 */
internal object `ComposableSingletons$AccountManagementScreenKt` {
    /**
     * False turns off tracking: the body reads only constants and theme colours, so it has no
     * state to invalidate. The cast is the calling form of a parameterless composable, a composer
     * plus an Int of change flags.
     */
    internal val `lambda$1637267832`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1637267832,
        false,
        @Composable {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = "新增用户",
                tint = goldLight,
            )
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * A null description keeps screen readers from announcing this icon. The placeholder text in
     * the same field already says what to search for.
     */
    internal val `lambda$_395684807`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -395684807,
        false,
        @Composable {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = textMuted,
            )
        },
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$_1493002696`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1493002696,
        false,
        @Composable {
            Text(
                text = "按用户名或备注名搜索...",
                color = textMuted,
                fontSize = 14.sp,
            )
        },
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$_1780407985`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1780407985,
        false,
        @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                tint = textPrimary,
            )
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * The RowScope receiver fits a Row-based content slot such as a button's. The body ignores it.
     */
    internal val `lambda$_1982329293`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1982329293,
        false,
        @Composable { _: RowScope ->
            Text(
                text = "取消",
                color = textSecondary,
            )
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Same body as the field above, but a separate instance with its own key, so each call site
     * keeps its own group.
     */
    internal val `lambda$_323328952`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -323328952,
        false,
        @Composable { _: RowScope ->
            Text(
                text = "取消",
                color = textSecondary,
            )
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_557805224`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -557805224,
        false,
        @Composable {
            Text(
                text = "编辑备注",
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        },
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$_565122237`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -565122237,
        false,
        @Composable {
            Text(
                text = "新增用户",
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        },
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$_786778133`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -786778133,
        false,
        @Composable {
            Text(
                text = "备注名（可选）",
                color = textMuted,
            )
        },
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$_988947789`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -988947789,
        false,
        @Composable {
            // The hint states the username rule as letters and digits only, 5 to 20 characters.
            // Change this text whenever that rule changes, or users are told the wrong limits.
            Text(
                text = "仅英文和数字，5-20 位",
                color = textMuted,
            )
        },
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$_1513180984`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1513180984,
        false,
        @Composable {
            // Leaving the field empty clears the note rather than being rejected, and the hint
            // says so.
            Text(
                text = "请输入备注名（留空则清除备注）",
                color = textMuted,
            )
        },
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$_2052848918`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -2052848918,
        false,
        @Composable {
            // The password hint gives a minimum of 8 characters and no upper bound.
            Text(
                text = "至少 8 位",
                color = textMuted,
            )
        },
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$600881871`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        600881871,
        false,
        @Composable {
            // At 15 dp the edit icon stays smaller than the 18 dp clear icon and the 20 dp search
            // icon used on the same screen.
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = "编辑备注",
                modifier = Modifier.size(15.dp),
                tint = goldLight,
            )
        },
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$758249331`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        758249331,
        false,
        @Composable {
            Icon(
                imageVector = Icons.Default.Clear,
                contentDescription = "清空",
                modifier = Modifier.size(18.dp),
                tint = textMuted,
            )
        },
    ) as Function2<Composer, Int, Unit>
}
