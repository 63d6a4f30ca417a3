package com.example.ui.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.cardSurfaceElevated
import com.example.ui.theme.goldLight
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.statusError
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * Shared, capture-free lambdas for the user detail screen. Each is built once and reused across
 * recompositions.
 */
internal object `ComposableSingletons$UserDetailScreenKt` {
    /**
     * This cancel label and the two below have identical bodies. Each is still its own instance
     * with its own key, one per call site.
     */
    internal val `lambda$319332174`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        319332174,
        false,
        @Composable { _: RowScope ->
            Text(
                text = "取消",
                color = textSecondary,
            )
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$99490085`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        99490085,
        false,
        @Composable { _: RowScope ->
            Text(
                text = "取消",
                color = textSecondary,
            )
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1457079677`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1457079677,
        false,
        @Composable {
            Text(
                text = "重置密码",
                color = textPrimary,
                fontWeight = FontWeight.Bold,
            )
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * This title appears after a reset succeeds and is separate from the reset password title
     * above.
     */
    internal val `lambda$705530524`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        705530524,
        false,
        @Composable {
            Text(
                text = "密码重置成功",
                color = textPrimary,
                fontWeight = FontWeight.Bold,
            )
        },
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$_432216979`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -432216979,
        false,
        @Composable { _: RowScope ->
            Text(
                text = "取消",
                color = textSecondary,
            )
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Gold and bold mark copy and done as the main action, against the grey cancel labels.
     */
    internal val `lambda$_1673400780`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1673400780,
        false,
        @Composable { _: RowScope ->
            Text(
                text = "复制",
                color = goldPrimary,
                fontWeight = FontWeight.Bold,
            )
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1098447019`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1098447019,
        false,
        @Composable { _: RowScope ->
            Text(
                text = "完成",
                color = goldPrimary,
                fontWeight = FontWeight.Bold,
            )
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The trailing ">" signals that tapping leads to more items. The smaller 13 sp keeps the link
     * below heading size.
     */
    internal val `lambda$_764669511`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -764669511,
        false,
        @Composable { _: RowScope ->
            Text(
                text = "更多 >",
                color = goldLight,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1313444689`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1313444689,
        false,
        @Composable {
            // A 1 dp full-width bar in the elevated surface colour acts as a divider line.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(cardSurfaceElevated),
            )
        },
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$1207768661`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1207768661,
        false,
        @Composable {
            // The description says the refresh applies only to the current tab, not the whole
            // screen.
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = "刷新当前Tab",
                tint = goldLight,
            )
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * This is the same hint as on the account screen. Two independent copies are kept, so a text
     * change must be made in both.
     */
    internal val `lambda$_228973147`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -228973147,
        false,
        @Composable {
            Text(
                text = "请输入备注名（留空则清除备注）",
                color = textMuted,
            )
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * Icon, gap and label are laid out horizontally by the receiving Row, all in the error colour
     * to flag deletion.
     */
    internal val `lambda$845397769`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        845397769,
        false,
        @Composable { _: RowScope ->
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = statusError,
            )
            // The 6 dp gap keeps the icon from touching the label.
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = "删除用户",
                color = statusError,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$960550572`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        960550572,
        false,
        @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回用户列表",
                tint = textPrimary,
            )
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * The title uses red and bold because deleting a user is irreversible.
     */
    internal val `lambda$_2086338466`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -2086338466,
        false,
        @Composable {
            Text(
                text = "确认删除用户？",
                color = statusError,
                fontWeight = FontWeight.Bold,
            )
        },
    ) as Function2<Composer, Int, Unit>
}
