package com.example.ui.screens.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.statusError
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * Shared, capture-free lambdas for the logs screen. Each key is repeated in its field name and is
 * distinct from every other key in the object.
 */
internal object `ComposableSingletons$AdminLogsScreenKt` {
    internal val `lambda$1981175088`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1981175088,
        false,
        @Composable { _: RowScope ->
            Text(
                text = "取消",
                color = textSecondary,
            )
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The confirm label uses the error colour because clearing cannot be undone. That sets it
     * apart from the grey cancel label.
     */
    internal val `lambda$2054759666`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        2054759666,
        false,
        @Composable { _: RowScope ->
            Text(
                text = "确认清空",
                color = statusError,
            )
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * At 14 sp this label is smaller than the default size used by the dialog labels above.
     */
    internal val `lambda$_430606235`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -430606235,
        false,
        @Composable { _: RowScope ->
            Text(
                text = "完成",
                color = textSecondary,
                fontSize = 14.sp,
            )
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_501797019`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -501797019,
        false,
        @Composable {
            // A null description marks the icon as decorative, since the search field beside it
            // carries the meaning.
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = textMuted,
            )
        },
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$129940459`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        129940459,
        false,
        @Composable {
            // Both this icon and the next use the Clear image. Only the description tells them
            // apart for screen readers: this one empties the search text, the next resets filters.
            Icon(
                imageVector = Icons.Default.Clear,
                contentDescription = "清空",
                modifier = Modifier.size(18.dp),
                tint = textMuted,
            )
        },
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$_2062291620`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -2062291620,
        false,
        @Composable {
            Icon(
                imageVector = Icons.Default.Clear,
                contentDescription = "重置筛选",
                modifier = Modifier.size(20.dp),
                tint = textSecondary,
            )
        },
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$1702937652`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1702937652,
        false,
        @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                tint = textPrimary,
            )
        },
    ) as Function2<Composer, Int, Unit>
}
