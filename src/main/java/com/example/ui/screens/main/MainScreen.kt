/*
 * Builds the app's main screen: a tab row over a horizontal pager with a media-center page and a
 * video-feed page. The pager's current page is the source of tab changes: MainTabCollector reports
 * each new page to MainViewModel, and the tab row and BackHandler read selectedTab back from it.
 * The fullscreen flag lives in MainScreen and is passed down, so the feed can hide the tab row and
 * lock horizontal swiping. The feed page gets its data and player from VideoFeedViewModel, runs a
 * location-permission dialog sequence, and shows a vertical pager of items. Small helper classes
 * handle taps, video size changes and effect cleanup.
 */
package com.example.ui.screens.main

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.provider.Settings
import android.view.TextureView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import com.example.data.LocationManager
import com.example.data.MediaType
import com.example.data.NasDeviceStatus
import com.example.data.NetworkSpeedMonitor
import com.example.data.VideoItem
import com.example.player.VideoPlayerManager
import com.example.ui.components.SkeuomorphicButton
import com.example.ui.components.SkeuomorphicCapsuleButton
import com.example.ui.components.SkeuomorphicCard
import com.example.ui.theme.AccentGif
import com.example.ui.theme.AccentNovel
import com.example.ui.theme.AccentPhoto
import com.example.ui.theme.AccentVideo
import com.example.ui.theme.CanvasDark
import com.example.ui.theme.CanvasSurface
import com.example.ui.theme.CardSurface
import com.example.ui.theme.GoldLight
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.StatusError
import com.example.ui.theme.StatusWarning
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.statusSuccess
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * 主页：顶部两个标签（媒体中心 / 视频流），左右滑动或点标签切换。
 */
@Composable
fun MainScreen(
    viewModel: MainViewModel,
    onNavigateToMediaBrowser: (String) -> Unit,
    onNavigateToHistory: () -> Unit,
    onNavigateToFavorites: () -> Unit,
    onNavigateToDownloads: () -> Unit,
    onNavigateToSpeedTest: (String) -> Unit,
    onLogout: () -> Unit,
    onNavigateToSearch: () -> Unit,
    onNavigateToProfile: () -> Unit,
) {
    // Read as state so the tab row's highlight and the feed's isSelected update after every pager
    // move, whether it came from a swipe, a tab click or back.
    val selectedTab by viewModel.selectedTab.collectAsState()
    // The initial page comes from the view model only when the pager state is first created. The
    // page count is MainTab.entries.size, and each page index is mapped back through
    // MainTab.entries.
    val pagerState = rememberPagerState(initialPage = selectedTab.ordinal) { MainTab.entries.size }
    val scope = rememberCoroutineScope()
    // Held here, not in the feed, so one flag can hide the tab row and turn off horizontal paging
    // at the same time.
    var isFullscreen by remember { mutableStateOf(false) }
    // 视频流当前视频，供媒体中心的测速入口使用
    var currentVideoId by rememberSaveable { mutableStateOf("") }

    // snapshotFlow emits the current page at once and then only when it changes. Pager moves
    // therefore reach selectTab, but a recomposition with the same page does not.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.currentPage }.collect(MainTabCollector(viewModel))
    }
    // 视频流页按返回先回到媒体中心
    BackHandler(enabled = selectedTab == MainTab.VIDEO_FEED) {
        // Only scrolls the pager. selectedTab then changes through the collector above, not by a
        // direct call.
        scope.launch { scrollToFirstPage(pagerState) }
    }

    Column(Modifier.fillMaxSize().background(CanvasDark)) {
        // In fullscreen the tab row is removed entirely. That also drops the status-bar inset
        // padding it carried, so the pager gets the full height.
        if (!isFullscreen) {
            PrimaryTabRow(
                selectedTabIndex = selectedTab.ordinal,
                containerColor = CanvasSurface,
                contentColor = GoldLight,
                modifier = Modifier.windowInsetsPadding(WindowInsets.statusBars)
            ) {
                // A click only animates the pager. The tab becomes selected once the pager's page
                // changes and the collector reports it.
                MainTab.entries.forEach { tab ->
                    Tab(
                        selected = tab == selectedTab,
                        onClick = { scope.launch { scrollToPage(pagerState, tab.ordinal) } },
                        text = { Text(if (tab == MainTab.MEDIA_CENTER) "媒体中心" else "视频流") },
                        modifier = Modifier.testTag("tab_${tab.name.lowercase()}")
                    )
                }
            }
        }
        // Turning off user scrolling in fullscreen keeps horizontal swipes from leaving a playing
        // video. weight(1f) gives the pager all the height left below the tab row.
        HorizontalPager(
            state = pagerState,
            userScrollEnabled = !isFullscreen,
            modifier = Modifier.weight(1f)
        ) { page ->
            when (MainTab.entries[page]) {
                // The speed-test lambda reads currentVideoId when it is clicked, not when it is
                // composed, so it always passes the latest id.
                MainTab.MEDIA_CENTER -> MediaCenterPage(
                    onNavigateToMediaBrowser = onNavigateToMediaBrowser,
                    onNavigateToHistory = onNavigateToHistory,
                    onNavigateToFavorites = onNavigateToFavorites,
                    onNavigateToDownloads = onNavigateToDownloads,
                    onNavigateToSpeedTest = { onNavigateToSpeedTest(currentVideoId) },
                    onLogout = onLogout,
                    onNavigateToSearch = onNavigateToSearch,
                    onNavigateToProfile = onNavigateToProfile
                )
                // isSelected comes from selectedTab, not from page composition. The pager can
                // compose this page while it is not selected, and the feed then keeps its player
                // paused.
                MainTab.VIDEO_FEED -> VideoFeedPage(
                    isSelected = selectedTab == MainTab.VIDEO_FEED,
                    isFullscreen = isFullscreen,
                    onFullscreenChanged = { isFullscreen = it },
                    onNavigateToSpeedTest = onNavigateToSpeedTest,
                    onCurrentVideoChanged = { currentVideoId = it }
                )
            }
        }
    }
}

/** 媒体中心：各媒体分区、搜索、历史、收藏、下载、测速、个人中心与返回敲木鱼。 */
@Composable
private fun MediaCenterPage(
    onNavigateToMediaBrowser: (String) -> Unit,
    onNavigateToHistory: () -> Unit,
    onNavigateToFavorites: () -> Unit,
    onNavigateToDownloads: () -> Unit,
    onNavigateToSpeedTest: () -> Unit,
    onLogout: () -> Unit,
    onNavigateToSearch: () -> Unit,
    onNavigateToProfile: () -> Unit,
) {
    // Padding is applied after verticalScroll, so it sits inside the scrolling content and moves
    // with it.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) pushes the profile button to the far end of the row.
            Text("媒体中心", color = GoldLight, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            FilledIconButton(
                onClick = onNavigateToProfile,
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = GoldPrimary),
                modifier = Modifier.testTag("entry_profile")
            ) {
                Icon(
                  imageVector = Icons.Default.Person, 
                  contentDescription = "个人中心", 
                  modifier = Modifier.size(24.dp), 
                  tint = Color(0xFF1E1400)
                )
            }
        }
        // Navigation uses only the callback. testTag gives UI tests a fixed handle for the entry.
        SkeuomorphicButton(text = "搜索", onClick = onNavigateToSearch, modifier = Modifier.fillMaxWidth(), primary = false, testTag = "entry_search")
        // chunked(2) puts two media types per row. With four types that is two rows of two. With
        // an odd count, the last card is alone in its row and its weight(1f) stretches it to full
        // width.
        MediaType.entries.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { type ->
                    val accent = when (type) {
                        // The when has no else branch, so a new MediaType entry fails to compile
                        // until it gets an accent here.
                        MediaType.VIDEO -> AccentVideo
                        MediaType.IMAGE -> AccentPhoto
                        MediaType.TEXT -> AccentNovel
                        MediaType.GIF -> AccentGif
                    }
                    // The card passes type.apiType to the browser, and the same value builds its
                    // test tag, such as "area_" plus apiType.
                    SkeuomorphicCard(
                        modifier = Modifier.weight(1f).height(96.dp)
                            .clickable { onNavigateToMediaBrowser(type.apiType) }
                            .testTag("area_${type.apiType}"),
                        borderColor = accent
                    ) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(type.title, color = accent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
        // Each Triple holds a label, a test tag and a handler. List order is the order shown on
        // screen.
        listOf(
            Triple("历史记录", "entry_history", onNavigateToHistory),
            Triple("我的收藏", "entry_favorites", onNavigateToFavorites),
            Triple("下载管理", "entry_downloads", onNavigateToDownloads),
            Triple("网速测试", "entry_speed_test", onNavigateToSpeedTest)
        ).forEach { (label, tag, onClick) ->
            SkeuomorphicButton(text = label, onClick = onClick, modifier = Modifier.fillMaxWidth(), primary = false, testTag = tag)
        }
        // Calls onLogout directly, with no confirmation step in this page.
        SkeuomorphicCapsuleButton(label = "返回敲木鱼", onClick = onLogout, modifier = Modifier.fillMaxWidth(), testTag = "entry_logout")
    }
}

/**
 * 视频流：随机视频竖向翻页，下拉换一组，滑到末尾加载更多；离开页面时暂停并退出全屏。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun VideoFeedPage(
    isSelected: Boolean,
    isFullscreen: Boolean,
    onFullscreenChanged: (Boolean) -> Unit,
    onNavigateToSpeedTest: (String) -> Unit,
    onCurrentVideoChanged: (String) -> Unit,
) {
    // viewModel() returns the instance held by the current ViewModelStoreOwner, so playback and
    // list state survive when this page leaves and re-enters composition.
    val viewModel: VideoFeedViewModel = viewModel()
    val context = LocalContext.current
    val activity = LocalActivity.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val uiState by viewModel.uiState.collectAsState()
    val nasStatus by viewModel.nasStatus.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val listGeneration by viewModel.listGeneration.collectAsState()
    val locationGranted by viewModel.locationGranted.collectAsState()

    // Keyed on viewModel, so recomposition does not restart the collection. Toasts stop when the
    // page leaves composition.
    LaunchedEffect(viewModel) { viewModel.toastEvent.collect(ToastCollector(context)) }
    // Runs again whenever nasStatus changes. Each change to ONLINE, including ONLINE at first
    // composition, calls loadVideos.
    LaunchedEffect(nasStatus) {
        if (nasStatus == NasDeviceStatus.ONLINE) viewModel.loadVideos()
    }
    // Also runs on first composition. If the pager composes the feed while the media center is
    // selected, the player is paused at once.
    LaunchedEffect(isSelected) {
        if (isSelected) viewModel.playerManager.resumeIfWasPlaying() else viewModel.playerManager.pauseForVisibility()
    }
    // Keyed on Unit, so it is set up once. Its disposal runs when the page leaves composition and
    // undoes fullscreen and playback.
    DisposableEffect(Unit) { FullscreenDisposable(onFullscreenChanged, viewModel, activity) }
    // Keyed on lifecycleOwner, so the observer moves to a new owner if the owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Pause and resume go to playerManager whether or not the feed tab is selected.
                Lifecycle.Event.ON_PAUSE -> viewModel.playerManager.pauseForVisibility()
                Lifecycle.Event.ON_RESUME -> {
                    viewModel.playerManager.resumeIfWasPlaying()
                    // 从系统设置返回后重新检查定位权限
                    viewModel.refreshLocationPermission()
                }
                else -> Unit
            }
        }
        // Registered before the disposable is returned. LifecycleObserverDisposable removes this
        // same observer instance.
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // ── 定位权限：说明 → 系统授权 → 被拒后的说明或去设置；授权后上报位置 ──
    var locationDialog by rememberSaveable {
        // Decided once, from locationGranted at first composition, and then saved, so a recreation
        // keeps whichever dialog step was open.
        mutableStateOf(if (locationGranted) LocationDialogKind.NONE else LocationDialogKind.INTRO)
    }
    // Records whether any permission result has already come back. It decides between the first
    // and second rationale text.
    var rationaleShown by rememberSaveable { mutableStateOf(false) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        viewModel.refreshLocationPermission()
        locationDialog = when {
            // Either fine or coarse location being granted counts as success and closes the
            // dialog.
            result.values.any { it } -> LocationDialogKind.NONE
            // Example trace: on the first denial with a rationale available and rationaleShown
            // false, the result is RATIONALE_FIRST. A later denial that still allows a rationale
            // gives RATIONALE_SECOND. If no rationale is offered, or there is no activity, the
            // result is MANUAL_SETTINGS.
            activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) ->
                if (rationaleShown) LocationDialogKind.RATIONALE_SECOND else LocationDialogKind.RATIONALE_FIRST
            else -> LocationDialogKind.MANUAL_SETTINGS
        }
        // Set after the when, so the first denial still reads false and picks RATIONALE_FIRST.
        rationaleShown = true
    }
    // Runs on every change to true, including at first composition when permission is already
    // granted.
    LaunchedEffect(locationGranted) {
        if (locationGranted) LocationManager.uploadLastLocation(context)
    }
    // Once permission is granted the dialog is hidden, even if locationDialog was never reset.
    if (locationDialog != LocationDialogKind.NONE && !locationGranted) {
        // Captured so the button lambdas act on the kind that was displayed, not on a value
        // changed later.
        val kind = locationDialog
        // Dismissing from outside sets NONE. Since that is saved, the dialog does not reopen until
        // another permission result sets a new kind.
        AlertDialog(
            onDismissRequest = { locationDialog = LocationDialogKind.NONE },
            containerColor = CardSurface,
            title = { Text(if (kind == LocationDialogKind.MANUAL_SETTINGS) "定位权限已关闭" else "开启定位权限", color = GoldLight) },
            text = {
                Text(
                    when (kind) {
                        LocationDialogKind.INTRO -> "为保障账号安全，观看视频时会上报大致位置，仅管理员可见。"
                        LocationDialogKind.RATIONALE_FIRST -> "未授予定位权限，授权后才能记录登录位置。是否重新授权？"
                        LocationDialogKind.RATIONALE_SECOND -> "定位权限仍未授予，再次拒绝后只能到系统设置中手动开启。"
                        else -> "定位权限已被拒绝，请在系统设置的权限中手动开启定位。"
                    },
                    color = TextPrimary
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    locationDialog = LocationDialogKind.NONE
                    if (kind == LocationDialogKind.MANUAL_SETTINGS) {
                        // Opens this app's details page in system settings. On return, the
                        // ON_RESUME handler above re-reads the permission.
                        context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                        )
                    } else {
                        // Asks for both fine and coarse location. The result handler counts either
                        // grant as success.
                        permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                    }
                }) {
                    // The INTRO confirm button has a different label but still goes on to launch
                    // the permission request.
                    if (kind == LocationDialogKind.INTRO) {
                        Text(
                          text = "知道了", 
                          color = GoldLight
                        )
                    } else {
                        Text(if (kind == LocationDialogKind.MANUAL_SETTINGS) "去设置" else "重新授权", color = GoldLight)
                    }
                }
            },
            dismissButton = {
                if (kind != LocationDialogKind.INTRO) {
                    // INTRO has no dismiss button. Only the other kinds offer a way to decline.
                    TextButton(onClick = { locationDialog = LocationDialogKind.NONE }) { Text("暂不", color = TextSecondary) }
                }
            }
        )
    }

    // Black backdrop behind letterboxed video and the state messages.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        when (val state = uiState) {
            is VideoFeedUiState.Success -> key(listGeneration) {
                // Pulling down calls changeGroup. The spinner follows the view model's
                // isRefreshing, not local state.
                PullToRefreshBox(isRefreshing = isRefreshing, onRefresh = { viewModel.changeGroup() }) {
                    VideoFeedPager(state.videos, viewModel, isFullscreen, onFullscreenChanged, onNavigateToSpeedTest, onCurrentVideoChanged)
                }
            }
            // The spinner is centered inside the black Box.
            VideoFeedUiState.Loading -> CircularProgressIndicator(color = GoldPrimary, modifier = Modifier.align(Alignment.Center))
            is VideoFeedUiState.Error -> FeedMessage(state.message, "重试") { viewModel.loadVideos() }
            // An empty list gets different wording and a different action depending on NAS status:
            // retryNow when the NAS is OFFLINE or DISCONNECTED, and changeGroup otherwise.
            VideoFeedUiState.Empty ->
                if (nasStatus == NasDeviceStatus.OFFLINE || nasStatus == NasDeviceStatus.DISCONNECTED) {
                    FeedMessage("NAS 未连接，暂时无法获取视频", "立即重试") { viewModel.retryNow() }
                } else {
                    FeedMessage("暂无视频", "换一组") { viewModel.changeGroup() }
                }
        }
    }
}

@Composable
private fun FeedMessage(message: String, action: String, onAction: () -> Unit) {
    // Centers the message and the button as a group, with 16 dp between them.
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(message, color = TextSecondary)
        SkeuomorphicButton(text = action, onClick = onAction)
    }
}

@Composable
private fun VideoFeedPager(
    videos: List<VideoItem>,
    viewModel: VideoFeedViewModel,
    isFullscreen: Boolean,
    onFullscreenChanged: (Boolean) -> Unit,
    onNavigateToSpeedTest: (String) -> Unit,
    onCurrentVideoChanged: (String) -> Unit,
) {
    // The list must not be empty: lastIndex would be -1, and coerceIn(0, -1) throws. Example:
    // restoreIndex 12 with 10 videos starts on page 9.
    val pagerState = rememberPagerState(initialPage = viewModel.restoreIndex.value.coerceIn(0, videos.lastIndex)) { videos.size }
    // 初始页已由 setVideos 选中，只跟随之后的翻页
    LaunchedEffect(pagerState) {
        // drop(1) skips the first emission, which is the initial page, so the player is told only
        // about later page changes.
        snapshotFlow { pagerState.currentPage }.drop(1).collect { page ->
            viewModel.playerManager.onPageSelected(page)
            viewModel.onPlaybackIndexChanged(page)
        }
    }
    // Keyed on both page and size, so appending videos checks the threshold again. Example: with
    // 10 videos, page 8 meets 8 >= 10 - 2 and calls loadMoreVideos.
    LaunchedEffect(pagerState.currentPage, videos.size) {
        // getOrNull guards against a page index beyond a list that has shrunk.
        videos.getOrNull(pagerState.currentPage)?.let { onCurrentVideoChanged(it.id) }
        if (pagerState.currentPage >= videos.size - 2) viewModel.loadMoreVideos()
    }
    // 网络质量：每秒采样一次下载速度
    var bytesPerSecond by remember { mutableLongStateOf(0L) }
    // Runs for as long as the pager is composed. delay is where leaving composition cancels the
    // loop.
    LaunchedEffect(Unit) {
        while (true) {
            bytesPerSecond = NetworkSpeedMonitor.sample()
            delay(1_000)
        }
    }
    // Thresholds are in bytes per second. For example, 450_000 falls in the middle band and gives
    // 2 bars. One value is computed per recomposition and shared by every item.
    val quality = when {
        bytesPerSecond >= 1_000_000 -> SpeedQuality(statusSuccess, 3, "流畅")
        bytesPerSecond >= 200_000 -> SpeedQuality(StatusWarning, 2, "一般")
        else -> SpeedQuality(StatusError, 1, "较慢")
    }
    // Pages are keyed by video id, so item state follows its video when the list changes. Ids must
    // be unique, because duplicate keys in a lazy pager throw.
    VerticalPager(
        state = pagerState,
        key = { videos[it].id },
        userScrollEnabled = !isFullscreen,
        modifier = Modifier.fillMaxSize()
    ) { index ->
        VideoFeedItem(
            video = videos[index],
            index = index,
            isCurrentActive = pagerState.currentPage == index,
            viewModel = viewModel,
            quality = quality,
            isFullscreen = isFullscreen,
            onFullscreenChanged = onFullscreenChanged,
            onNavigateToSpeedTest = onNavigateToSpeedTest
        )
    }
}

@Composable
private fun VideoFeedItem(
    video: VideoItem,
    index: Int,
    isCurrentActive: Boolean,
    viewModel: VideoFeedViewModel,
    quality: SpeedQuality,
    isFullscreen: Boolean,
    onFullscreenChanged: (Boolean) -> Unit,
    onNavigateToSpeedTest: (String) -> Unit,
) {
    val playerManager = viewModel.playerManager
    val activity = LocalActivity.current
    val scope = rememberCoroutineScope()
    val favoriteIds by viewModel.favoriteIds.collectAsState()
    val downloadedIds by viewModel.downloadedIds.collectAsState()
    val isPlaying by playerManager.isPlaying.collectAsState()
    val isBuffering by playerManager.isBuffering.collectAsState()
    val playbackError by playerManager.playbackError.collectAsState()
    val progress by playerManager.playbackProgress.collectAsState()
    // These states are remembered per item, so tips, boost mode and video size belong to this page
    // alone.
    val showRewindTip = remember { mutableStateOf(false) }
    val showForwardTip = remember { mutableStateOf(false) }
    val boostMode = remember { mutableStateOf(BoostMode.NONE) }
    val videoWidth = remember { mutableIntStateOf(0) }
    val videoHeight = remember { mutableIntStateOf(0) }
    // A plain FloatRef, not snapshot state. Zoom updates do not trigger recomposition, and the
    // value carries over between gestures.
    val accumulatedZoom = remember { Ref.FloatRef() }

    // 长按：右侧 2 倍速快进，左侧连续快退；松手恢复
    LaunchedEffect(boostMode.value) {
        // The effect restarts every time boostMode changes, which cancels the branch that was
        // running before.
        when (boostMode.value) {
            // Suspends forever at 2x. Cancellation, from release or disposal, runs finally and
            // restores the normal speed.
            BoostMode.FORWARD -> try {
                playerManager.setTemporarySpeed(2f)
                awaitCancellation()
            } finally {
                playerManager.restorePlaybackSpeed()
            }
            // Seeks back 1_000 ms every 500 ms until cancelled. A 2 s hold seeks at about 0, 500,
            // 1000 and 1500 ms, roughly 4 s back.
            BoostMode.REWIND -> while (true) {
                playerManager.seekBack(1_000L)
                delay(500)
            }
            // Nothing to do, because the restart already cancelled any earlier boost.
            BoostMode.NONE -> Unit
        }
    }
    // 双指张开进入全屏（横向视频转横屏），捏合退出
    val setFullscreen: (Boolean) -> Unit = { on ->
        onFullscreenChanged(on)
        activity?.let {
            // Landscape is used only when entering fullscreen and the video is wider than tall.
            // Example: 1920x1080 turns landscape. 1080x1920, or a size still 0x0, stays portrait.
            it.requestedOrientation = if (on && videoWidth.intValue > videoHeight.intValue) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            // Hides the system bars when entering fullscreen and shows them again when leaving.
            val controller = WindowCompat.getInsetsController(it.window, it.window.decorView)
            if (on) controller.hide(WindowInsetsCompat.Type.systemBars()) else controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }
    // Only the active page's handler is enabled, so off-screen items never take the back press.
    BackHandler(enabled = isFullscreen && isCurrentActive) { setFullscreen(false) }
    // isCurrentActive is a constructor value of the handler, so it must be rebuilt when that value
    // changes. Otherwise taps would keep acting on the old value.
    val tapHandler = remember(isCurrentActive) {
        // The trailing lambda becomes onSingleTap, which toggles play and pause.
        VideoPageTapHandler(isCurrentActive, playerManager, scope, showRewindTip, showForwardTip, boostMode) {
            playerManager.togglePlayPause()
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(isCurrentActive, tapHandler)
            .pointerInput(isCurrentActive) {
                // awaitEachGesture runs the block once per gesture. accumulatedZoom lives outside
                // the block and so persists between gestures.
                awaitEachGesture {
                    // Receives the two fullscreen callbacks. setFullscreen applies the orientation
                    // and system-bar changes in both directions.
                    awaitPinchZoom(accumulatedZoom, isCurrentActive, { setFullscreen(true) }, { setFullscreen(false) })
                }
            }
    ) {
        // Only the active page builds a video surface and playback overlays. Other pages show just
        // the side buttons and the title.
        if (isCurrentActive) {
            // Looked up once per index, so recomposition does not ask the manager for a player
            // again.
            val activePlayer = remember(index) { playerManager.getPlayerForIndex(index) }
            val sizeListener = remember { VideoSizeListener(videoWidth, videoHeight) }
            // Seeds the size from the player's current videoSize before adding the listener, so an
            // already-prepared video lays out right away.
            DisposableEffect(activePlayer) {
                sizeListener.onVideoSizeChanged(activePlayer.videoSize)
                activePlayer.addListener(sizeListener)
                PlayerListenerDisposable(activePlayer, sizeListener)
            }
            // factory creates the TextureView, update attaches the player to it, and onRelease
            // detaches that same view when it is discarded.
            AndroidView(
                factory = { TextureView(it) },
                update = { activePlayer.setVideoTextureView(it) },
                onRelease = { activePlayer.clearVideoTextureView(it) },
                modifier = Modifier.align(Alignment.Center).let {
                    // Example: 1920x1080 gives a ratio of about 1.78, so the view fills the width
                    // with height = width / 1.78. Before the size is known, the view fills the
                    // page.
                    if (videoWidth.intValue > 0 && videoHeight.intValue > 0) {
                        it.fillMaxWidth().aspectRatio(videoWidth.intValue.toFloat() / videoHeight.intValue)
                    } else {
                        it.fillMaxSize()
                    }
                }
            )
            // Only one overlay shows, in this order: error first, then buffering, then the play
            // icon when paused. Playing without buffering shows none.
            when {
                playbackError != null -> Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The smart cast does not apply to a delegated property, so orEmpty() supplies
                    // a non-null String.
                    Text(playbackError.orEmpty(), color = StatusError)
                    // Retry goes through the view model, not the player directly.
                    TextButton(onClick = { viewModel.retryNow() }) { Text("重试", color = GoldLight) }
                }
                isBuffering -> CircularProgressIndicator(color = GoldPrimary, modifier = Modifier.align(Alignment.Center))
                !isPlaying -> Icon(
                    Icons.Default.PlayArrow, contentDescription = "播放", tint = Color.White.copy(alpha = 0.8f),
                    modifier = Modifier.align(Alignment.Center).size(72.dp)
                )
            }
            // These flags are set and cleared by VideoPageTapHandler's double-tap timers.
            if (showRewindTip.value) FeedTip("-10 秒", Modifier.align(Alignment.CenterStart))
            if (showForwardTip.value) FeedTip("+10 秒", Modifier.align(Alignment.CenterEnd))
            // Shown for as long as a long press holds a boost mode.
            if (boostMode.value != BoostMode.NONE) {
                FeedTip(if (boostMode.value == BoostMode.FORWARD) "2 倍速快进中" else "快退中", Modifier.align(Alignment.TopCenter))
            }
        }
        // The side buttons are shown on every page, active or not.
        Column(
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The check reads the collected set, so the icon updates when favoriteIds emits.
            val isFavorite = video.id in favoriteIds
            IconButton(onClick = { viewModel.toggleFavorite(video.id) }, modifier = Modifier.testTag("feed_favorite")) {
                Icon(
                    if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = if (isFavorite) "取消收藏" else "收藏",
                    tint = if (isFavorite) StatusError else Color.White
                )
            }
            val isDownloaded = video.id in downloadedIds
            // A click always calls downloadVideo. The icon only reflects downloadedIds and does
            // not block a second request.
            IconButton(onClick = { viewModel.downloadVideo(video.id) }, modifier = Modifier.testTag("feed_download")) {
                Icon(
                    if (isDownloaded) Icons.Default.DownloadDone else Icons.Default.Download,
                    contentDescription = "下载",
                    tint = if (isDownloaded) GoldLight else Color.White
                )
            }
            // 网络质量提示，点击对当前视频测速
            Column(
                modifier = Modifier.clickable { onNavigateToSpeedTest(video.id) }.padding(4.dp).testTag("feed_speed_quality"),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
                    // The bars are 6, 12 and 18 dp tall. Those up to quality.bars take the quality
                    // color. Example: bars = 2 colors the first two and dims the third.
                    for (bar in 1..3) {
                        Box(
                            Modifier.width(4.dp).height((6 * bar).dp)
                                .background(if (bar <= quality.bars) quality.color else Color.White.copy(alpha = 0.3f))
                        )
                    }
                }
                Text(quality.label, color = quality.color, fontSize = 11.sp)
            }
        }
        Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(16.dp)) {
            Text(video.name, color = TextPrimary, fontWeight = FontWeight.Bold, maxLines = 2, modifier = Modifier.testTag("feed_title"))
            // The folder line is skipped when the path is blank, so only the title shows.
            if (video.formattedFolderPath.isNotBlank()) {
                Text(video.formattedFolderPath, color = TextSecondary, fontSize = 12.sp, maxLines = 1)
            }
            if (isCurrentActive) {
                // The progress lambda reads state at draw time, and only the active page shows
                // progress.
                LinearProgressIndicator(
                    progress = { progress },
                    color = GoldPrimary,
                    trackColor = Color.White.copy(alpha = 0.2f),
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                )
            }
        }
    }
}

@Composable
private fun FeedTip(text: String, modifier: Modifier) {
    // The first padding acts as an outer margin, because it comes before background. The second
    // pads the text inside the dark rounded box.
    Text(
        text,
        color = Color.White,
        modifier = modifier.padding(24.dp).background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 6.dp)
    )
}

/**
 * Connects the pager's page stream to MainViewModel and is collected by MainScreen's
 * LaunchedEffect. The literal 1 must stay in step with VIDEO_FEED's position in MainTab.entries,
 * which the pager uses for page content.
 */
private class MainTabCollector(
            private val viewModel: MainViewModel
        ) : FlowCollector<Int> {
            override suspend fun emit(value: Int) {
                // Only 1 selects VIDEO_FEED; 0, negatives and any other value select MEDIA_CENTER.
                viewModel.selectTab(if (value == 1) MainTab.VIDEO_FEED else MainTab.MEDIA_CENTER)
            }
        }

/**
 * Used by tab clicks. MainTabCollector updates the view model once the page changes.
 */
private suspend fun scrollToPage(pagerState: PagerState, targetPage: Int) {
    // Suspends until the animated scroll ends, so call it from a coroutine scope.
    pagerState.animateScrollToPage(targetPage)
}

/**
 * Used by the feed tab's BackHandler to return to the media center.
 */
private suspend fun scrollToFirstPage(pagerState: PagerState) {
    // Animates instead of jumping and suspends until the scroll ends or is cancelled.
    pagerState.animateScrollToPage(0)
}

/**
 * Exactly one mode holds at a time, so FORWARD and REWIND never overlap.
 */
private enum class BoostMode { NONE, FORWARD, REWIND }

/**
 * One value at a time, so at most one of these dialogs is selected.
 */
private enum class LocationDialogKind {
    /**
     * No dialog is shown. The result handler picks this after any grant.
     */
    NONE,
    /**
     * The first-time explanation, chosen only at first composition when permission is missing.
     */
    INTRO,
    /**
     * Chosen after the first denial while the system still allows a rationale.
     */
    RATIONALE_FIRST,
    /**
     * Chosen after a later denial while the system still allows a rationale.
     */
    RATIONALE_SECOND,
    /**
     * Chosen when no rationale is offered, or when there is no activity to ask.
     */
    MANUAL_SETTINGS
}

/**
 * File-private, so only code in this Kotlin file can use it.
 */
private data class SpeedQuality(val color: Color, val bars: Int, val label: String)

/**
 * Each emitted string becomes its own short toast, including repeated messages.
 */
private class ToastCollector(
    private val context: Context,
) : FlowCollector<String> {
    /**
     * Runs in the collecting LaunchedEffect, on the composition's main-thread dispatcher, using
     * the context captured from LocalContext.
     */
    override suspend fun emit(value: String) {
        Toast.makeText(context, value, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Its state comes in through constructor values and MutableStates, so the gesture code writes
 * straight into the item's remembered state.
 */
private class VideoPageTapHandler(
    private val isCurrentActive: Boolean,
    private val playerManager: VideoPlayerManager,
    private val coroutineScope: CoroutineScope,
    private val showRewindTip: MutableState<Boolean>,
    private val showForwardTip: MutableState<Boolean>,
    private val boostMode: MutableState<BoostMode>,
    private val onSingleTap: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Shared between the onPress and onTap closures. It is reset at every press, so each
        // gesture decides its tap on its own.
        var longPressConsumed = false

        // Because onDoubleTap is given, detectTapGestures holds back onTap until the double-tap
        // timeout passes. A single tap therefore toggles playback with a short delay.
        detectTapGestures(
            onDoubleTap = { offset ->
                if (isCurrentActive) {
                    // Left half rewinds and right half fast-forwards, each by 10000 ms.
                    val isLeft = offset.x < size.width / 2
                    // The seek always happens on an active page, but the tip only shows while this
                    // item renders its overlays.
                    if (isLeft) {
                        playerManager.seekBack(10000)
                        showRewindTip.value = true
                        // Each double tap starts its own 700 ms timer, so an earlier timer can
                        // hide a newer tip early.
                        coroutineScope.launch {
                            // This timer runs in the item's scope, so it is cancelled if the item
                            // leaves composition first.
                            delay(700)
                            showRewindTip.value = false
                        }
                    } else {
                        playerManager.seekForward(10000)
                        showForwardTip.value = true
                        // Same 700 ms timer pattern as the rewind side.
                        coroutineScope.launch {
                            delay(700)
                            showForwardTip.value = false
                        }
                    }
                }
            },
            onPress = { offset ->
                longPressConsumed = false
                val isLeft = offset.x < size.width / 2
                // Start a 400ms timer for long press mode
                val boostJob = coroutineScope.launch {
                    // 400 ms is the hold threshold. A release before then cancels the job, so no
                    // boost mode is set.
                    delay(400)
                    // Set even on an inactive page, so the tap that ends the hold is still
                    // suppressed.
                    longPressConsumed = true
                    // The press side, taken when the timer fires, chooses the mode: left half
                    // rewinds, right half runs at 2x.
                    if (isCurrentActive) {
                        boostMode.value = if (isLeft) BoostMode.REWIND else BoostMode.FORWARD
                    }
                }

                tryAwaitRelease()
                boostJob.cancel()
                if (longPressConsumed) {
                    // Resetting to NONE restarts the boost effect, which cancels it and restores
                    // speed or stops rewinding.
                    boostMode.value = BoostMode.NONE
                }
            },
            onTap = {
                if (isCurrentActive && !longPressConsumed) {
                    // Tapping an inactive page does nothing, so only the visible video toggles.
                    onSingleTap()
                }
            }
        )
    }
}

/**
 * Returned from the feed page's Unit-keyed DisposableEffect, so dispose runs once, when the feed
 * leaves composition.
 */
private class FullscreenDisposable(
    private val onFullscreenChanged: (Boolean) -> Unit,
    private val viewModel: VideoFeedViewModel,
    private val activity: Activity?
) : DisposableEffectResult {
    /**
     * Undoes fullscreen on leaving composition: clears the flag, pauses, then restores portrait
     * and system bars.
     */
    override fun dispose() {
        // Clears MainScreen's flag first, so the tab row and horizontal paging come back.
        onFullscreenChanged(false)
        // Pauses through the same call the lifecycle and tab-selection paths use.
        viewModel.playerManager.pauseForVisibility()
        // Without an activity, only the window restore is skipped.
        activity?.let {
            // Always forces portrait, whatever orientation fullscreen had set.
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            val window = it.window
            val insetsController = WindowCompat.getInsetsController(window, window.decorView)
            insetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}

/**
 * Pairs with the DisposableEffect keyed on activePlayer. A new player removes the listener from
 * the old one before adding it to the new.
 */
private class PlayerListenerDisposable(
    private val activePlayer: ExoPlayer,
    private val sizeListener: VideoSizeListener
) : DisposableEffectResult {
    /**
     * Detaches the size listener so the player stops writing into this state.
     */
    override fun dispose() {
        // Removes exactly the instance that was added, which is why the listener is remembered.
        activePlayer.removeListener(sizeListener)
    }
}

/**
 * Writes into the item's MutableIntStates, which drive the aspect ratio and the landscape
 * decision.
 */
private class VideoSizeListener(
    private val videoDisplayWidth: MutableIntState,
    private val videoDisplayHeight: MutableIntState
) : Player.Listener {
    /**
     * Also called directly with the player's current size when the effect starts, not only by the
     * player.
     */
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Skips zero sizes such as VideoSize.UNKNOWN, so the last real dimensions stay in place.
        if (videoSize.width > 0 && videoSize.height > 0) {
            // Width and height are written together. Both are positive here, so the aspect-ratio
            // branch always divides by a non-zero height.
            videoDisplayWidth.intValue = videoSize.width
            videoDisplayHeight.intValue = videoSize.height
        }
    }
}

/**
 * Public, unlike the other helpers, so code outside this file can use it too.
 */
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or restarts, so the observer gets no further events.
     * Removes the observer when the effect leaves composition, so events stop reaching stale
     * callbacks.
     */
    override fun dispose() {
        // Removes the instance registered in the feed's DisposableEffect, which keeps add and
        // remove paired.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
