/*
 * Builds the admin user-management hub. It collects a dashboard stats snapshot and a hide-admin
 * flag from the view model, asks for a refresh on entry, and lays out a two-column lazy grid with
 * a header row, the dashboard card and seven feature cards. All state stays in the view model:
 * TodayDashboard only reads the snapshot and hands refresh taps and switch changes back to it.
 * Leaving the screen goes through the three callbacks. The account card calls
 * onNavigateToAccountList, and each log card calls onNavigateToLogs with its own Screen.AdminLogs
 * type constant.
 */
package com.example.ui.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.components.SkeuomorphicCard
import com.example.ui.navigation.Screen
import com.example.ui.theme.AccentGif
import com.example.ui.theme.AccentNovel
import com.example.ui.theme.AccentPhoto
import com.example.ui.theme.AccentVideo
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.StatusWarning
import com.example.ui.theme.accentDownload
import com.example.ui.theme.bevelHighlightStrong
import com.example.ui.theme.canvasDark
import com.example.ui.theme.canvasSurface
import com.example.ui.theme.cardSurfaceElevated
import com.example.ui.theme.goldLight
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.statusError
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * 用户管理首页：今日看板（由服务端统计）、「隐藏管理员记录」开关，以及通往账户列表和各类日志的功能卡片。
 */
@Composable
fun UserManagementScreen(
    onNavigateBack: () -> Unit,
    onNavigateToAccountList: () -> Unit,
    onNavigateToLogs: (String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: UserManagementDashboardViewModel = viewModel()
) {
    // The `by` delegates make every read take the latest emitted value, so a new stats object or
    // flag recomposes the screen. collectAsStateWithLifecycle stops collecting while the lifecycle
    // is below STARTED.
    val stats by viewModel.stats.collectAsStateWithLifecycle()
    val hideAdminLogs by viewModel.hideAdminLogs.collectAsStateWithLifecycle()

    // 每次进入页面刷新今日数据
    LaunchedEffect(Unit) { viewModel.refresh() }

    // Each recomposition rebuilds this list. Each id is used as the grid key, so ids must stay
    // unique. The "accounts" id is also matched by the span rule below, so renaming it would
    // shrink that card to one column. Every log card binds the same type constant as its id and as
    // its navigation argument, so the three must change together.
    val features = listOf(
        AdminFeatureCardItem("accounts", "账户管理", "新建账号、备注、排序与删除", Icons.Default.ManageAccounts,
            GoldPrimary, "admin_feature_accounts", onNavigateToAccountList),
        AdminFeatureCardItem(Screen.AdminLogs.TYPE_ACCESS, "打开记录", "谁在何时打开了 APP", Icons.Default.PhoneAndroid,
            AccentPhoto, "admin_feature_access") { onNavigateToLogs(Screen.AdminLogs.TYPE_ACCESS) },
        AdminFeatureCardItem(Screen.AdminLogs.TYPE_SEARCH, "搜索记录", "搜索关键词与结果数", Icons.Default.Search,
            AccentNovel, "admin_feature_search") { onNavigateToLogs(Screen.AdminLogs.TYPE_SEARCH) },
        AdminFeatureCardItem(Screen.AdminLogs.TYPE_FAVORITE, "收藏记录", "收藏了哪些资源", Icons.Default.Favorite,
            statusError, "admin_feature_favorite") { onNavigateToLogs(Screen.AdminLogs.TYPE_FAVORITE) },
        AdminFeatureCardItem(Screen.AdminLogs.TYPE_DOWNLOAD, "下载记录", "下载的资源与状态", Icons.Default.Download,
            accentDownload, "admin_feature_download") { onNavigateToLogs(Screen.AdminLogs.TYPE_DOWNLOAD) },
        AdminFeatureCardItem(Screen.AdminLogs.TYPE_LOGIN, "登录记录", "登录时间、IP 与设备", Icons.Default.Login,
            StatusWarning, "admin_feature_login") { onNavigateToLogs(Screen.AdminLogs.TYPE_LOGIN) },
        AdminFeatureCardItem(Screen.AdminLogs.TYPE_MEDIA, "浏览记录", "观看了什么、看了多久", Icons.Default.PlayCircle,
            AccentVideo, "admin_feature_media") { onNavigateToLogs(Screen.AdminLogs.TYPE_MEDIA) },
    )

    // The gradient is applied before the status-bar inset padding, so it fills the area under the
    // status bar while the grid itself starts below it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(colors = listOf(canvasDark, canvasSurface, canvasDark)))
            .windowInsetsPadding(WindowInsets.statusBars)
            .testTag("user_management_screen")
    ) {
        // With two fixed columns, items that use maxLineSpan take a whole row and the rest take
        // one cell each. Seven feature cards therefore lay out as one full-width row followed by
        // three rows of two.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize().testTag("user_management_grid"),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The header spans both columns so the back button and the title sit on one line above
            // the dashboard.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The clip comes before the background so the fill is drawn as a circle. The
                    // border reuses CircleShape so its outline matches the clipped area.
                    IconButton(
                        onClick = onNavigateBack,
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(cardSurfaceElevated)
                            .border(1.dp, bevelHighlightStrong, CircleShape)
                            .testTag("user_management_back_button")
                    ) {
                        /**
                         * The back icon's description names the personal centre as where back leads, unlike the plain
                         * back used elsewhere.
                         */
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回个人中心",
                            tint = textPrimary,
                        )
                    }
                    Spacer(modifier = Modifier.width(16.dp))
                    // Plain page title. Only the back button in this row responds to taps.
                    Text(text = "用户管理", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
            }
            // The dashboard also spans the full row. Its lambdas forward directly to the view
            // model, so refreshing or toggling never changes anything locally.
            item(span = { GridItemSpan(maxLineSpan) }) {
                TodayDashboard(
                    stats = stats,
                    hideAdminLogs = hideAdminLogs,
                    onRefresh = { viewModel.refresh() },
                    onHideAdminLogsChange = { viewModel.setHideAdminLogs(it) }
                )
            }
            // The account card spans the row; the six log cards sit two by two.
            items(
                features,
                key = { it.id },
                span = { if (it.id == "accounts") GridItemSpan(maxLineSpan) else GridItemSpan(1) },
                contentType = { "feature" }
            ) { item ->
                AdminSkeuomorphicFeatureCard(item)
            }
        }
    }
}

/** 今日看板：六项今日数据（附累计），刷新按钮与更新时间，以及隐藏管理员记录开关。 */
@Composable
private fun TodayDashboard(
    stats: AdminDashboardStats,
    hideAdminLogs: Boolean,
    onRefresh: () -> Unit,
    onHideAdminLogsChange: (Boolean) -> Unit
) {
    // Stateless: it draws only what the passed snapshot holds and reports actions through the two
    // callbacks.
    SkeuomorphicCard(modifier = Modifier.fillMaxWidth().testTag("admin_dashboard")) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = "今日数据", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text(
                        text = when {
                            // The branches are checked in order, so a failure wins over any
                            // timestamp. If a refresh fails after an earlier success left
                            // updatedAt as "10:30", the error text shows, not "更新于 10:30".
                            // "加载中..." appears only when there is no failure and updatedAt is
                            // blank.
                            stats.failed -> "加载失败，点击右侧刷新重试"
                            stats.updatedAt.isNotBlank() -> "更新于 ${stats.updatedAt}"
                            else -> "加载中..."
                        },
                        color = if (stats.failed) statusError else textMuted,
                        fontSize = 12.sp
                    )
                }
                IconButton(onClick = onRefresh, modifier = Modifier.testTag("admin_dashboard_refresh")) {
                    // While stats.loading is true, a 20 dp spinner replaces the refresh icon
                    // inside the same button.
                    if (stats.loading) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = goldLight, strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.Default.Refresh, contentDescription = "刷新", tint = goldLight)
                    }
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            val cells = listOf(
                Triple("登录用户", stats.todayLoginUsers, "累计登录 ${stats.totalLogins} 次"),
                Triple("浏览次数", stats.todayMediaViews, "${stats.todayMediaDistinct} 个资源 · 累计 ${stats.totalMediaViews}"),
                Triple("活跃用户", stats.todayActiveUsers, ""),
                Triple("收藏", stats.todayFavorites, "累计 ${stats.totalFavorites}"),
                Triple("搜索", stats.todaySearches, "累计 ${stats.totalSearches}"),
                Triple("下载", stats.todayDownloads, "累计 ${stats.totalDownloads}"),
            )
            // chunked(3) splits the six cells into two rows of three. With weight(1f), each cell
            // takes one third of the row after the 8 dp gaps. A count that is not a multiple of
            // three would leave a shorter last row with wider cells.
            cells.chunked(3).forEach { row ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The Triple is destructured by position, so reordering its constructor
                    // arguments above would swap what each text shows.
                    row.forEach { (label, value, total) ->
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(12.dp))
                                .background(cardSurfaceElevated.copy(alpha = 0.5f))
                                .padding(10.dp)
                        ) {
                            // The count is converted with toString, so it appears with no grouping
                            // or units.
                            Text(text = value.toString(), color = goldPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            Text(text = label, color = textSecondary, fontSize = 12.sp)
                            if (total.isNotBlank()) Text(text = total, color = textMuted, fontSize = 10.sp)
                        }
                    }
                }
                // The spacer follows every row, including the last, so it also separates the grid
                // from the switch row.
                Spacer(modifier = Modifier.height(8.dp))
            }
            // The switch is controlled: checked comes from the view model's flow, and
            // onCheckedChange only forwards the new value. The visible state therefore flips only
            // after the view model emits it.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = "隐藏管理员记录", color = textPrimary, fontSize = 14.sp)
                    Text(text = "看板与日志不计管理员账号", color = textMuted, fontSize = 11.sp)
                }
                // Only the checked track color is overridden. All other switch colors come from
                // SwitchDefaults.
                Switch(
                    checked = hideAdminLogs,
                    onCheckedChange = onHideAdminLogsChange,
                    modifier = Modifier.testTag("hide_admin_logs_switch"),
                    colors = SwitchDefaults.colors(checkedTrackColor = goldPrimary)
                )
            }
        }
    }
}

/** 功能卡片：强调色圆形图标、标题与说明，点击进入对应页面。 */
@Composable
fun AdminSkeuomorphicFeatureCard(item: AdminFeatureCardItem) {
    // Clicks are handled on the whole card modifier, so any tap inside the card runs item.onClick.
    // That opens the account list or the matching log type.
    SkeuomorphicCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = item.onClick)
            .testTag(item.testTag),
        shape = RoundedCornerShape(16.dp)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            // The badge is a 40 dp circle filled with the accent color at 20% alpha. The 22 dp
            // icon is drawn on it in the full accent color.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(item.accentColor.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center
            ) {
                // The contentDescription is null because the title text below already names the
                // card for accessibility.
                Icon(imageVector = item.icon, contentDescription = null, tint = item.accentColor, modifier = Modifier.size(22.dp))
            }
            Spacer(modifier = Modifier.height(10.dp))
            // The title and description come straight from the item, so changing a card's wording
            // only needs its entry in the features list.
            Text(text = item.title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(2.dp))
            // The description is muted and smaller. Its length is not limited, so long text wraps
            // and makes the card taller.
            Text(text = item.description, color = textMuted, fontSize = 12.sp)
        }
    }
}
