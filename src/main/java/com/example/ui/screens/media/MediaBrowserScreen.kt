/*
 * Displays a NAS media browser: it collects the view model's UI state, NAS status and viewer file
 * list, and renders a breadcrumb bar, a folder list, a header with a shuffle control and a
 * three-column thumbnail grid, with full-screen viewers stacked on top. Effects link outside
 * events to view model calls. NAS status changes load or clear the directory, each resume
 * refreshes NAS status and the chat unread count, grid scrolling pauses prefetch, and reaching the
 * grid end loads the next page. System back, the left-edge swipe and the breadcrumb back button
 * all run one action that closes viewers, then goes up a directory, then leaves. Paging can also
 * be triggered by pulling up past the grid end. That pull is kept in one Animatable offset, which
 * the nested scroll connection, the grid's translation and the hint label all share.
 */
package com.example.ui.screens.media

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.grid.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.*
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.data.ChatRepository
import com.example.data.FolderItem
import com.example.data.MediaType
import com.example.data.NasDeviceStatus
import com.example.ui.components.MediaPullRefreshIndicator
import com.example.ui.components.NetworkStatusLayer
import com.example.ui.components.rememberHasFullScreenOverlay
import com.example.ui.navigation.ChatEntryNavigator
import com.example.ui.screens.media.components.FolderListView
import com.example.ui.screens.media.components.MediaBreadcrumbsBar
import com.example.ui.screens.media.components.MediaGridThumbnailItem
import com.example.ui.screens.media.viewers.MediaGifViewerOverlay
import com.example.ui.screens.media.viewers.MediaImageViewerOverlay
import com.example.ui.screens.media.viewers.MediaTextReaderOverlay
import com.example.ui.screens.media.viewers.MediaVideoPlayerOverlay
import com.example.ui.theme.*
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * NAS 媒体浏览器：目录与文件夹浏览，支持图片/视频/GIF/文本查看。
 */
@Composable
fun MediaBrowserScreen(
    viewModel: MediaBrowserViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToProfile: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsState()
    val nasStatus by viewModel.nasStatus.collectAsState()
    // Used below only to hide the centered error-and-retry view while it is true.
    val hasFullScreenOverlay = rememberHasFullScreenOverlay(nasStatus)

    // When this list is non-empty, the viewer overlays build their browsing pools from it instead
    // of from uiState.files.
    val viewerFiles by viewModel.viewerFiles.collectAsState()

    // 媒体列表滚动状态：滚动中暂停预取。
    val gridState = rememberLazyGridState()
    val pullState = rememberPullToRefreshState()
    // derivedStateOf makes readers recompose only when the boolean flips, not on every scroll
    // frame. The flag also gates thumbnail extraction in each grid cell.
    val isGridScrolling by remember {
        derivedStateOf { gridState.isScrollInProgress }
    }
    // The effect restarts on each flip, so prefetch is paused when a scroll starts and resumed
    // when it stops.
    LaunchedEffect(isGridScrolling) {
        viewModel.setPrefetchPaused(isGridScrolling)
    }

    // 聊天未读数，传给面包屑栏显示。
    val chatRepository = remember {
        // Remembered so the repository is fetched once per entry into composition, not on every
        // recomposition.
        ChatRepository.getInstance(context)
    }
    val chatUnreadTotal by chatRepository.unreadTotal.collectAsState()
    val coroutineScope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // 每次回到前台就刷新一次 NAS 状态 + 同步聊天未读数。
    DisposableEffect(lifecycleOwner) {
        // AndroidX lifecycle replays events up to the current state to a newly added observer.
        // Registering while already resumed therefore delivers ON_RESUME at once, which also gives
        // an initial status fetch.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.fetchNasStatus()
                // refreshUnreadCount suspends, so it runs in the composition scope, which is
                // cancelled when this screen leaves composition.
                coroutineScope.launch {
                    refreshUnreadCount(chatRepository)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // As the last expression, this must be the DisposableEffectResult that runs when
        // lifecycleOwner changes or the screen leaves composition. ObserverDisposable builds it
        // from the owner, the observer and the view model.
        ObserverDisposable(lifecycleOwner, observer, viewModel)
    }

    // NAS 状态变化时联动：
    // - ONLINE：加载当前目录第 1 页
    // - OFFLINE：清空已有数据
    // - 其他状态：保持原状
    LaunchedEffect(nasStatus) {
        // Also runs on first composition with the initial status. It reads uiState.currentPath at
        // the moment the status changes, so going ONLINE reloads whatever directory is current.
        when (nasStatus) {
            NasDeviceStatus.ONLINE -> viewModel.loadDirectory(uiState.currentPath, 1)
            NasDeviceStatus.OFFLINE -> viewModel.clearData()
            else -> { /* 保持用户原状 */ }
        }
    }

    // 刷新失败但旧媒体列表仍可见时，用 Toast 提示。
    LaunchedEffect(uiState.errorMessage) {
        // The message is consumed only when old files are still visible. With an empty list it
        // stays set, so the retry view below can show it. Keying on the message means the same
        // text does not toast again until it changes or is consumed.
        uiState.errorMessage?.let { msg ->
            if (uiState.files.isNotEmpty()) {
                Toast.makeText(context, "刷新失败：$msg（当前显示的是上一次的内容）", Toast.LENGTH_SHORT).show()
                viewModel.consumeErrorMessage()
            }
        }
    }

    // 返回顺序：先关查看器，再回上级目录，最后离开页面
    val onBackAction: () -> Unit = remember(viewModel, onNavigateBack) {
        {
            // navigateUp returning false means there is no parent directory left, and only then is
            // the page itself left.
            if (viewModel.hasActiveViewer()) {
                viewModel.closeAllViewers()
            } else if (!viewModel.navigateUp()) {
                onNavigateBack()
            }
        }
    }
    // Always enabled, so while this screen is composed system back never reaches the default
    // handler. Leaving happens only through onNavigateBack.
    BackHandler(enabled = true) { onBackAction() }

    // ── 左侧边缘右滑返回手势 ──
    val density = LocalDensity.current
    // The drag must start within 45 dp of the left edge and build up at least 75 dp of horizontal
    // movement. At density 2.0 that is a start at x ≤ 90 px and 150 px of travel. A drag starting
    // at x = 60 that moves 160 px triggers back; one starting at x = 100 never does.
    val edgeWidthPx = with(density) { 45.dp.toPx() }
    val edgeMaxPx = with(density) { 75.dp.toPx() }
    var isEdgeSwipe by remember { mutableStateOf(false) }
    // Holds the signed sum of drag amounts, so moving back to the left lowers it.
    var edgeDx by remember { mutableFloatStateOf(0f) }

    // ── 中间上拉加载更多（弹性回弹） ──
    val overscrollOffset = remember { Animatable(0f) }
    val maxPullUpPx = with(density) { 80.dp.toPx() }
    // The pull needed to load on release. At density 2.0 the trigger is 76 px and the cap is 160
    // px.
    val triggerPx = with(density) { 38.dp.toPx() }

    // Rebuilt when any of the three paging flags changes. Both callbacks also re-check the flags
    // when they run, because uiState is read through its State.
    val nestedScrollConnection = remember(uiState.hasMore, uiState.isLoadingMore, uiState.isLoading) {
        object : NestedScrollConnection {
            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                // Only leftover upward scroll while the grid is already at its end feeds the pull.
                // It is damped by 0.42, so 100 px of leftover adds 42 px, capped at maxPullUpPx
                // (80 dp). Only a drag feeds it: fling leftovers would land after onPreFling's reset.
                if (source == NestedScrollSource.UserInput && available.y < 0f && !gridState.canScrollForward && uiState.hasMore && !uiState.isLoading && !uiState.isLoadingMore) {
                    val dy = -available.y
                    val pull = dy * 0.42f
                    coroutineScope.launch {
                        // onPostScroll is not suspending, so the snap is launched. At density 2.0,
                        // an offset of 140 px plus a pull of 42 px gives 182, which is capped to
                        // 160.
                        overscrollOffset.snapTo((overscrollOffset.value + pull).coerceAtMost(maxPullUpPx))
                    }
                    // Reporting the whole upward leftover as consumed keeps that distance from
                    // being offered again further along the nested scroll chain.
                    return Offset(0f, available.y)
                }
                return Offset.Zero
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                // Runs when the finger lifts. At density 2.0, a pull of 80 px passes the 76 px
                // trigger and requests the next page; a pull of 70 px only springs back.
                if (overscrollOffset.value >= triggerPx && uiState.hasMore && !uiState.isLoadingMore && !uiState.isLoading) {
                    viewModel.loadNextPage()
                }
                if (overscrollOffset.value > 0f) {
                    // animateTo suspends, so the spring back to 0 completes before onPreFling
                    // returns and the grid's own fling is dispatched.
                    overscrollOffset.animateTo(0f, spring(dampingRatio = 0.5f, stiffness = 400f))
                }
                // Returning zero leaves the whole fling velocity to the grid.
                return Velocity.Zero
            }
        }
    }

    // 1. 洗牌后滚回顶部
    LaunchedEffect(uiState.shuffleToken) {
        // A token of zero or less does not scroll. Only tokens above zero move the grid back to
        // item 0.
        if (uiState.shuffleToken > 0) gridState.animateScrollToItem(0)
    }

    // 2. 当滚动到底部时加载下一页（上拉已由拖拽实现，这里保留作为兜底）
    LaunchedEffect(gridState, uiState.files.size, uiState.hasMore, uiState.isLoadingMore) {
        // Emits true when the last visible index reaches the last item. Footer and empty-state
        // items count toward totalItemsCount. With 30 files and no footer, index 29 of 30 is the
        // end. With an empty list the single empty-state item makes this true, so the hasMore
        // check decides.
        snapshotFlow {
            val lastVisible = gridState.layoutInfo.visibleItemsInfo.lastOrNull()
            val lastIndex = lastVisible?.index ?: 0
            val totalCount = gridState.layoutInfo.totalItemsCount
            lastIndex >= totalCount - 1 && totalCount > 0
        }.distinctUntilChanged()
            .collect { isAtEnd ->
                if (isAtEnd && uiState.hasMore && !uiState.isLoadingMore && !uiState.isLoading) {
                    // distinctUntilChanged reacts only to transitions within one collection.
                    // Restarting on the file count, hasMore and isLoadingMore re-checks the end
                    // position after each page arrives.
                    viewModel.loadNextPage()
                }
            }
    }

    // Children drawn later sit above earlier ones, so the viewer overlays and the status layer
    // cover the browsing content.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(canvasDark)
            // 左侧边缘右滑：从边缘开始且拖动距离足够时执行返回
            .pointerInput(Unit) {
                // Keyed on Unit, so the detector is installed once and reads isEdgeSwipe and
                // edgeDx from state on every callback.
                detectHorizontalDragGestures(
                    onDragStart = { offset ->
                        isEdgeSwipe = offset.x <= edgeWidthPx
                        edgeDx = 0f
                    },
                    onDragEnd = {
                        if (isEdgeSwipe && edgeDx >= edgeMaxPx) {
                            onBackAction()
                        }
                        isEdgeSwipe = false
                        edgeDx = 0f
                    },
                    onDragCancel = {
                        isEdgeSwipe = false
                        edgeDx = 0f
                    },
                    onHorizontalDrag = { change, dragAmount ->
                        if (isEdgeSwipe) {
                            edgeDx += dragAmount
                            // Only drags that start at the edge are consumed. Other horizontal
                            // drags still reach the content below.
                            change.consume()
                        }
                    },
                )
            }
    ) {
        // 主内容 → 下拉刷新包裹（刷新的是当前 NAS 子目录）
        PullToRefreshBox(
            isRefreshing = uiState.isRefreshing,
            onRefresh = remember(viewModel) { { viewModel.refreshCurrentDirectory() } },
            modifier = Modifier
                .fillMaxSize()
                .testTag("media_pull_refresh"),
            state = pullState,
            indicator = {
                MediaPullRefreshIndicator(pullState, uiState.isRefreshing)
            },
        ) {
            // The breadcrumb bar, folder list and header take their natural height, and the grid
            // Box takes the remaining height through its weight.
            Column(modifier = Modifier.fillMaxSize()) {
                // 面包屑
                MediaBreadcrumbsBar(
                    mediaType = uiState.mediaType,
                    pathSegments = uiState.pathSegments,
                    onBackClick = remember(onBackAction) { { onBackAction() } },
                    onSegmentClick = remember(viewModel) { { index: Int -> viewModel.navigateToBreadcrumb(index) } },
                    onProfileClick = onNavigateToProfile,
                    unreadTotal = chatUnreadTotal,
                )

                HorizontalDivider(
                    color = dividerDark,
                    thickness = 0.6.dp,
                )

                // 子文件夹列表
                FolderListView(
                    folders = uiState.folders,
                    onFolderClick = remember(viewModel) { { folder: FolderItem -> viewModel.enterFolder(folder) } },
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight(),
                )

                HorizontalDivider(
                    color = dividerDark,
                    thickness = 0.6.dp,
                )

                // 媒体文件头（含「随机」按钮）
                MediaFilesHeaderBar(
                    fileCount = uiState.files.size,
                    total = uiState.total,
                    canShuffle = uiState.canShuffle,
                    isShuffling = uiState.isShuffling,
                    onShuffleClick = remember(viewModel) { { viewModel.shuffleToRandomPage() } },
                )

                // 缩略图网格
                Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // Copied into a local so the branch below can smart-cast it to a non-null
                    // String.
                    val retryErrMsg = uiState.errorMessage
                    // Branch order matters. Loading wins over an error, so the retry view shows
                    // only once loading has ended.
                    when {
                        // 首次进入列表的加载态：显示 3 列骨架占位。
                        uiState.isLoading ->
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(3),
                                modifier = Modifier
                                    .fillMaxSize()
                                    .testTag("media_thumbnail_skeleton"),
                                contentPadding = PaddingValues(
                                    start = 12.dp, top = 4.dp, end = 12.dp, bottom = 12.dp,
                                ),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Nine tiles fill three rows of three columns. This grid has no
                                // gridState, so the paging effects only see the real grid.
                                items(9) { ThumbnailSkeletonTile() }
                            }

                        // 加载失败且没有可显示的文件时，显示错误与重试按钮（NAS 全屏浮层显示时除外）。
                        retryErrMsg != null && uiState.files.isEmpty() && !hasFullScreenOverlay -> {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Column(
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Text(text = retryErrMsg, color = Color(0xFFEF5350), fontSize = 14.sp)
                                    Spacer(Modifier.height(14.dp))
                                    // Reloads page 1 of the current path with force = true. Keying
                                    // remember on uiState renews the lambda whenever the state,
                                    // and so the path, changes.
                                    Button(
                                        onClick = remember(viewModel, uiState) { { viewModel.loadDirectory(uiState.currentPath, 1, force = true) } },
                                        shape = RoundedCornerShape(10.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = cardSurface),
                                    ) { Text("重试", color = goldLight) }
                                }
                            }
                        }

                        else -> {
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(3),
                                modifier = Modifier
                                    .fillMaxSize()
                                    .nestedScroll(nestedScrollConnection)
                                    .graphicsLayer { translationY = -overscrollOffset.value }
                                    .testTag("media_thumbnail_grid"),
                                state = gridState,
                                contentPadding = PaddingValues(
                                    start = 12.dp, top = 4.dp, end = 12.dp, bottom = 12.dp,
                                ),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                if (uiState.files.isEmpty()) {
                                    // The empty-state item spans all three columns.
                                    item(span = { GridItemSpan(3) }) {
                                        MediaEmptyStateColumn()
                                    }
                                } else {
                                    // Lazy grid keys must be unique, so file ids must not repeat
                                    // within uiState.files. Keys let item state follow files as
                                    // new pages are appended.
                                    itemsIndexed(uiState.files, key = { _, f -> f.id }) { index, fileItem ->
                                        val currentMediaType = uiState.mediaType
                                        val thumbnailManager = viewModel.thumbnailManager
                                        val buildStreamUrl = remember(viewModel) {
                                            { rel: String -> viewModel.buildStreamUrl(rel) }
                                        }
                                        // Videos, GIFs and text files open by id or item. Images
                                        // open by their index into uiState.files, which the image
                                        // overlay below maps back to an item.
                                        val onFileClick = remember(uiState, viewModel, fileItem, index) {
                                            {
                                                when (uiState.mediaType) {
                                                    MediaType.VIDEO -> viewModel.playVideo(fileItem.id)
                                                    MediaType.IMAGE -> viewModel.openImage(index)
                                                    MediaType.GIF -> viewModel.openGif(fileItem)
                                                    MediaType.TEXT -> viewModel.openText(fileItem)
                                                }
                                            }
                                        }
                                        // While the grid scrolls, allowThumbnailExtraction is
                                        // false, so a cell gets no extraction until scrolling
                                        // stops.
                                        MediaGridThumbnailItem(
                                            item = fileItem,
                                            mediaType = currentMediaType,
                                            thumbnailManager = thumbnailManager,
                                            buildStreamUrl = buildStreamUrl,
                                            onClick = onFileClick,
                                            // Thumbnails are extracted only while the grid is still.
                                            allowThumbnailExtraction = !isGridScrolling
                                        )
                                    }
                                }
                                // 底部加载指示器（全宽显示）
                                if (uiState.isLoadingMore) {
                                    // Footers span the full width. Either one adds an item to
                                    // totalItemsCount, which shifts the index the end-detection
                                    // effect compares against.
                                    item(span = { GridItemSpan(3) }) { MediaLoadingMoreIndicator() }
                                } else if (!uiState.hasMore && uiState.files.isNotEmpty()) {
                                    item(span = { GridItemSpan(3) }) { MediaEndOfListHint() }
                                }
                            }

                            // overscroll 时显示底部提示文字
                            if (overscrollOffset.value > 8f && uiState.hasMore && !uiState.isLoadingMore) {
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.BottomCenter)
                                        .padding(bottom = 12.dp)
                                        .clip(RoundedCornerShape(16.dp))
                                        .background(cardSurface.copy(alpha = 0.95f))
                                        .border(0.8.dp, goldPrimary.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
                                        .padding(horizontal = 14.dp, vertical = 6.dp),
                                ) {
                                    Text(
                                        text = if (overscrollOffset.value >= triggerPx) "释放立即加载下一页" else "上拉加载更多…",
                                        color = goldLight,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Medium,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // 全屏覆盖层（视频/图片/GIF/文本）
        val videoFile = uiState.activeVideo
        if (videoFile != null) {
            // The pool comes from viewerFiles when available, else from the loaded files, filtered
            // to videos. A missing id gives -1, which is raised to index 0. An empty pool falls
            // back to the single active file.
            val filesPool = if (viewerFiles.isEmpty()) uiState.files else viewerFiles
            val pool = filesPool.filter { MediaType.fromApiType(it.type) == MediaType.VIDEO }
            val videoIdx = pool.indexOfFirst { it.id == videoFile.id }.coerceAtLeast(0)
            // The file id is passed as the path argument of buildStreamUrl.
            val streamUrl = viewModel.buildStreamUrl(videoFile.id)
            MediaVideoPlayerOverlay(
                file = videoFile,
                streamUrl = streamUrl,
                onClose = remember(viewModel) { { viewModel.closeAllViewers() } },
                videoPool = pool.ifEmpty { listOf(videoFile) },
                activeIndex = videoIdx,
                resolveStreamUrl = remember(viewModel) { { filePath: String -> viewModel.buildStreamUrl(filePath) } },
            )
        }

        val imageIdx = uiState.activeImageIndex
        if (imageIdx != null) {
            // With files [video a, image b, image c] and index 2, img is c. The image-only pool is
            // [b, c], so the viewer opens at 1. An out-of-range index makes img null, and the
            // viewer then starts at 0.
            val img = uiState.files.getOrNull(imageIdx)
            val imgFilesPool = if (viewerFiles.isEmpty()) uiState.files else viewerFiles
            val imgPool = imgFilesPool.filter { MediaType.fromApiType(it.type) == MediaType.IMAGE }
            val imgPoolIdx = imgPool.indexOfFirst { it.id == img?.id }.coerceAtLeast(0)
            MediaImageViewerOverlay(
                initialIndex = imgPoolIdx,
                images = imgPool.ifEmpty { listOfNotNull(img) },
                buildStreamUrl = remember(viewModel) { { filePath: String -> viewModel.buildStreamUrl(filePath) } },
                onClose = remember(viewModel) { { viewModel.closeAllViewers() } },
            )
        }

        val gifFile = uiState.activeGif
        if (gifFile != null) {
            // GIFs follow the same pool, index and fallback rules as videos.
            val filesPool = if (viewerFiles.isEmpty()) uiState.files else viewerFiles
            val pool = filesPool.filter { MediaType.fromApiType(it.type) == MediaType.GIF }
            val gifIdx = pool.indexOfFirst { it.id == gifFile.id }.coerceAtLeast(0)
            val streamUrl = viewModel.buildStreamUrl(gifFile.id)
            MediaGifViewerOverlay(
                gifItem = gifFile, streamUrl = streamUrl, onClose = remember(viewModel) { { viewModel.closeAllViewers() } },
                gifItems = pool.ifEmpty { listOf(gifFile) }, initialIndex = gifIdx,
            )
        }

        val textFile = uiState.activeText
        if (textFile != null) {
            // The text reader receives the media repository directly and loads through it.
            MediaTextReaderOverlay(file = textFile, repository = viewModel.mediaRepository, onClose = remember(viewModel) { { viewModel.closeAllViewers() } })
        }

        // 网络状态胶囊（常驻）
        NetworkStatusLayer(
            status = nasStatus,
            onRetry = remember(viewModel) { { viewModel.retryNow() } },
            onContactAdmin = remember { { ChatEntryNavigator.requestChat() } },
        )
    }
}

/**
 * 「媒体文件」标题与文件计数，可随机时在中间显示「随机」按钮。
 */
@Composable
private fun MediaFilesHeaderBar(
    fileCount: Int,
    total: Int,
    canShuffle: Boolean,
    isShuffling: Boolean,
    onShuffleClick: () -> Unit,
) {
    // The Row puts the title and the count at opposite ends. The shuffle button is a separate
    // child of the Box, centered over the Row.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, end = 12.dp, top = 6.dp, bottom = 6.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 2.dp, end = 2.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = "媒体文件",
                color = textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The count shows only when files are loaded. With 60 loaded of 200 it reads 已浏览 60 /
            // 共 200 项. With 40 of 40, or a total below the count, it reads 共 40 项.
            if (fileCount > 0) {
                Text(
                    text = if (total > fileCount) {
                        "已浏览 $fileCount / 共 $total 项"
                    } else {
                        "共 $fileCount 项"
                    },
                    color = textMuted,
                    fontSize = 11.sp,
                )
            }
        }

        // While shuffling, clicks are disabled and a spinner replaces the refresh icon, so a
        // second shuffle cannot start from here.
        if (canShuffle) {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        Brush.verticalGradient(
                            listOf(cardSurfaceElevated, cardSurface),
                        ),
                    )
                    .border(
                        0.8.dp,
                        Brush.verticalGradient(
                            listOf(
                                bevelHighlight.copy(alpha = 0.35f),
                                bevelShadowDark,
                            ),
                        ),
                        RoundedCornerShape(10.dp),
                    )
                    .clickable(enabled = !isShuffling, onClick = onShuffleClick)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    if (isShuffling) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(13.dp),
                            color = goldPrimary,
                            strokeWidth = 1.5.dp,
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = "随机换一批",
                            modifier = Modifier.size(15.dp),
                            tint = goldPrimary,
                        )
                    }
                    Spacer(Modifier.width(5.dp))
                    Text("随机", color = goldPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}

private suspend fun refreshUnreadCount(chatRepository: ChatRepository) {
    // A suspending wrapper, so the resume observer can launch the refresh in the composition
    // scope.
    chatRepository.refreshUnreadCount()
}

/** 首次加载时的缩略图骨架占位。 */
@Composable
private fun ThumbnailSkeletonTile() {
    // aspectRatio(1f) makes each tile square at whatever width its grid column gives it.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(12.dp))
            .background(cardSurface),
    )
}

/** 当前目录没有可显示的媒体文件。 */
@Composable
private fun MediaEmptyStateColumn() {
    // Shown as the only grid item when the loaded list is empty and no error view applies.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 48.dp)
            .testTag("media_empty_state"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Default.FolderOpen, contentDescription = null, modifier = Modifier.size(48.dp), tint = textMuted)
        Spacer(Modifier.height(12.dp))
        Text("这里还没有媒体文件", color = textSecondary, fontSize = 14.sp)
    }
}

/** 网格底部：正在加载下一页。 */
@Composable
private fun MediaLoadingMoreIndicator() {
    // Shown as the grid's last item while isLoadingMore is true.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp)
            .testTag("media_loading_more"),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = goldPrimary, strokeWidth = 1.5.dp)
        Spacer(Modifier.width(8.dp))
        Text("加载中…", color = textMuted, fontSize = 12.sp)
    }
}

/** 网格底部：已没有更多文件。 */
@Composable
private fun MediaEndOfListHint() {
    // Shown only when hasMore is false and at least one file is loaded, so an empty directory
    // shows the empty state instead.
    Text(
        text = "已经到底了",
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp)
            .testTag("media_end_of_list"),
        color = textMuted,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}
