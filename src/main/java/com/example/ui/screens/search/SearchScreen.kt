/*
 * Shows a search page that sends typed text, filter choices and history actions to SearchViewModel
 * and draws whatever its uiState holds. A blank query shows history; any other query shows a
 * spinner, an error, an empty message or a paged result list. Four state holders in SearchScreen
 * decide which full-screen viewers are drawn over the page: a result click sets one of them, and
 * that viewer's close callback resets it. A LaunchedEffect keyed on the result count and hasMore
 * runs snapshotBottomReached, which calls loadMore as the list nears its end. Each result row
 * loads its thumbnail through LocalThumbnailManager and Coil, and highlights the trimmed query
 * inside the file name.
 */
package com.example.ui.screens.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Animation
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.data.MediaFileItem
import com.example.data.MediaRepository
import com.example.data.MediaType
import com.example.data.local.PrefManager
import com.example.media.LocalThumbnailManager
import com.example.ui.screens.media.viewers.MediaGifViewerOverlay
import com.example.ui.screens.media.viewers.MediaImageViewerOverlay
import com.example.ui.screens.media.viewers.MediaTextReaderOverlay
import com.example.ui.screens.media.viewers.MediaVideoPlayerOverlay
import com.example.ui.theme.AccentGif
import com.example.ui.theme.AccentNovel
import com.example.ui.theme.AccentPhoto
import com.example.ui.theme.AccentVideo
import com.example.ui.theme.BevelHighlightStrong
import com.example.ui.theme.BevelShadowDark
import com.example.ui.theme.CanvasDark
import com.example.ui.theme.CanvasSurface
import com.example.ui.theme.CardSurface
import com.example.ui.theme.GoldDark
import com.example.ui.theme.GoldLight
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import kotlinx.coroutines.delay

/**
 * 搜索页。
 *
 * 布局自上而下：
 *
 * 1. 顶部搜索栏：返回按钮 + 圆角输入框 + 清空按钮。
 * 2. 按文件分类的胶囊按钮；query 非空时显示。
 * 3. 内容区：
 *    - query 空 → 搜索历史列表（点击搜索、单条删除、清空全部）。
 *    - query 非空 → 加载中 / 错误 / 空结果 / 结果列表；列表触底时加载更多。
 *
 * 点击结果后按类型打开视频、图片、GIF 或文本的全屏 Overlay。
 *
 * @param onNavigateBack 点击返回键的回调。
 * @param applyStatusBarPadding 是否在顶部加上状态栏 inset。
 */
@Composable
fun SearchScreen(
    viewModel: SearchViewModel,
    onNavigateBack: () -> Unit,
    applyStatusBarPadding: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Every branch below reads this one delegated value. Collection pauses while the lifecycle is
    // below STARTED, and the latest state is picked up again on resume.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // A new repository is built only when the context instance changes. The same instance builds
    // the viewers' stream URLs and is handed to the text reader.
    val repository = remember(context) { MediaRepository(context) }
    // The same manager serves the cache lookup, the video frame extraction and the Coil image
    // loader of every result row.
    val thumbnailManager = remember(context) { LocalThumbnailManager.getInstance(context) }
    // Read once with no remember keys, so a token stored after the first composition is not seen
    // while this screen stays composed. Rows add the Authorization header only when this value is
    // non-blank.
    val accessToken = remember { PrefManager(context).getAccessToken() }
    // Attached to the text field through Modifier.focusRequester, so code that holds it can move
    // focus into the input.
    val focusRequester = remember { FocusRequester() }

    // 拼字节流 URL。
    fun streamUrl(fileId: String): String = repository.buildStreamUrl(fileId)

    // Hoisted to screen level so the load-more effect and the result LazyColumn watch one scroll
    // state, and the object outlives switches between the content branches.
    val listState = rememberLazyListState()

    // 视频：非空时全屏盖上 MediaVideoPlayerOverlay。
    var videoItem by remember { mutableStateOf<MediaFileItem?>(null) }
    // 图片：当前图在 IMAGE 子集里的下标，≥ 0 时全屏盖上 MediaImageViewerOverlay。
    var imageIndex by remember { mutableIntStateOf(-1) }
    // GIF：非空时全屏盖上 MediaGifViewerOverlay。
    var gifItem by remember { mutableStateOf<MediaFileItem?>(null) }
    // 文本：非空时全屏盖上 MediaTextReaderOverlay。
    var textItem by remember { mutableStateOf<MediaFileItem?>(null) }

    // 触底加载更多：最后一个可见条目距末尾不足 2 条时触发。
    LaunchedEffect(listState, uiState.results.size, uiState.hasMore) {
        // With no further pages the effect ends without collecting. Because hasMore and the result
        // count are keys, a newly appended page relaunches the watcher.
        if (!uiState.hasMore) return@LaunchedEffect
        // Suspends for as long as the keys stay equal. A changed key cancels this collection and
        // starts a fresh one against the new list size.
        snapshotBottomReached(listState) { viewModel.loadMore() }
    }

    // Later children of this Box draw above earlier ones, so the viewers declared after the Column
    // cover the whole search UI.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(CanvasDark),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // 顶部搜索栏。
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (applyStatusBarPadding) Modifier.windowInsetsPadding(WindowInsets.statusBars) else Modifier
                    )
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {

                // Fixed at 40dp so the back button matches the height of the rounded input beside
                // it.
                IconButton(
                    onClick = onNavigateBack,
                    modifier = Modifier
                        .size(40.dp)
                        .testTag("search_back_button")
                ) {
                    // The icon is a composable lambda stored in a top-level value and is invoked
                    // like a function.
                    backArrowIcon()
                }

                Spacer(modifier = Modifier.width(8.dp))

                // 输入区：圆角描边框内的 BasicTextField。
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(40.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(CanvasSurface)
                        .border(1.dp, BevelShadowDark, RoundedCornerShape(20.dp))
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Decorative only, so contentDescription is null.
                    Icon(
                        imageVector = Icons.Filled.Search,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = TextMuted
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // Stacks the hint and the text field in one slot. The field is declared
                    // second, so it draws over the hint and receives the touches.
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // hint：query 空时显示占位文字。
                        if (uiState.query.isEmpty()) {
                            // Shown only while the query string is empty, so a single space
                            // already hides it.
                            Text(
                                "搜索文件名…",
                                color = TextMuted,
                                fontSize = 14.sp
                            )
                        }
                        // The field has no text state of its own: each keystroke goes to
                        // onQueryChange, and the field shows whatever uiState.query comes back as.
                        // A query that the view model trims or rewrites therefore appears
                        // rewritten in the input.
                        BasicTextField(
                            value = uiState.query,
                            onValueChange = { viewModel.onQueryChange(it) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(focusRequester)
                                .testTag("search_input"),
                            textStyle = TextStyle(
                                color = TextPrimary,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Medium
                            ),
                            cursorBrush = SolidColor(GoldPrimary),
                            keyboardOptions = KeyboardOptions(
                                imeAction = ImeAction.Search
                            ),
                            keyboardActions = KeyboardActions(
                                onSearch = {
                                    keyboardController?.hide()
                                    viewModel.submit(uiState.query)
                                }
                            ),
                            singleLine = true
                        )
                    }
                    // Uses isNotEmpty, while the filter row and the content branch use isBlank.
                    // With a query of "  " the clear button shows, but the filter row stays hidden
                    // and history is listed.
                    if (uiState.query.isNotEmpty()) {
                        // Clearing goes through the same onQueryChange path as typing, so the
                        // content returns to history once the view model reports an empty query.
                        IconButton(
                            onClick = { viewModel.onQueryChange("") },
                            modifier = Modifier
                                .size(28.dp)
                                .testTag("search_clear_button")
                        ) {
                            clearInputIcon()
                        }
                    }
                }

            }

            // 按文件分类胶囊（水平滚动）：query 非空时显示。
            if (uiState.query.isNotBlank()) {
                // The selected filter lives in uiState, so it stays selected when the row hides
                // and shows again.
                SearchFilterRow(
                    selected = uiState.selectedFilter,
                    onSelect = { viewModel.onFilterSelect(it) }
                )
            }

            // The branches are checked in this order. A blank query shows history even while
            // loading or after an error, and empty results with hasSearched false fall through to
            // the list branch, which then draws an empty list.
            if (uiState.query.isBlank()) {
                // query 空：历史记录列表。
                SearchHistorySection(
                    history = uiState.history,
                    onItemClick = {
                        keyboardController?.hide()
                        viewModel.onHistoryClick(it)
                    },
                    onItemDelete = { viewModel.removeHistory(it) },
                    onClearAll = { viewModel.clearHistory() }
                )
            } else if (uiState.isLoading) {
                // A full-page spinner that replaces the list, unlike the smaller footer shown
                // while loading more.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                        color = GoldPrimary
                    )
                }
            } else if (uiState.error != null) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // uiState is a delegated local, so the null check above does not smart-cast
                    // this second read, and the elvis fallback keeps the argument a non-null
                    // String.
                    Text(
                        uiState.error ?: "",
                        color = TextSecondary,
                        fontSize = 14.sp
                    )
                }
            } else if (uiState.results.isEmpty() && uiState.hasSearched) {
                // Shown only after a search has run, so an empty list before the first search does
                // not show this message.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "暂无该文件",
                        color = TextSecondary,
                        fontSize = 15.sp
                    )
                }
            } else {
                // 搜索结果列表。
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(
                        start = 12.dp, end = 12.dp, top = 4.dp, bottom = 24.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // key 带上 index，避免重复 id 造成 key 冲突。
                    itemsIndexed(
                        items = uiState.results,
                        key = { idx, item -> "${item.id}_$idx" }
                    ) { _, item ->
                        val itemStreamUrl = repository.streamUrl(item.id)
                        // Keyed on the item, so the row keeps the same lambda instance across
                        // recompositions while the item stays equal. The lambda captures state
                        // setters rather than values, so even an old instance writes the current
                        // viewer state.
                        val itemClick = remember(item) {
                            {
                                // 按类型分发到各自的 Overlay。
                                // Picks which viewer state to set from the item's type; IMAGE sets an index instead.
                                when (MediaType.fromApiType(item.type)) {
                                    MediaType.VIDEO -> {
                                        // Only the clicked item is stored. The video playlist and
                                        // its index are worked out later, when the overlay
                                        // composes.
                                        videoItem = item
                                    }
                                    MediaType.IMAGE -> {
                                        // 只在图片子集里记下标。
                                        val imgs = uiState.results.filter {
                                            // Rebuilt on every click from the full result list, so
                                            // pages loaded since the row composed are included.
                                            MediaType.fromApiType(it.type) == MediaType.IMAGE
                                        }
                                        // This is the position within the IMAGE subset, not within
                                        // all results. If two results share an id, the first match
                                        // wins. If no match is found, -1 is coerced to 0, which
                                        // opens the first image.
                                        // Results are read at click time.
                                        val idx = imgs.indexOfFirst { it.id == item.id }.coerceAtLeast(0)
                                        // For results [video, imageA, gif, imageB], clicking
                                        // imageB gives imgs [imageA, imageB] and sets imageIndex
                                        // to 1.
                                        imageIndex = idx
                                    }
                                    MediaType.GIF -> {
                                        // As with video, the GIF list and its start index are
                                        // derived when the overlay composes.
                                        gifItem = item
                                    }
                                    MediaType.TEXT -> {
                                        // The reader receives only this one file, with no list of
                                        // sibling texts.
                                        textItem = item
                                    }
                                }
                            }
                        }
                        // The raw query is passed on, and highlightKeyword trims it, so "  cat"
                        // still highlights "cat".
                        SearchResultRow(
                            item = item,
                            keyword = uiState.query,
                            thumbnailManager = thumbnailManager,
                            authToken = accessToken,
                            streamUrl = itemStreamUrl,
                            onClick = itemClick
                        )
                    }
                    // The footer is one more lazy item, so it raises the totalItemsCount that
                    // snapshotBottomReached compares against.
                    if (uiState.isLoadingMore) {
                        // The footer has no key, which leaves keys only on result rows.
                        item(content = loadingItem)
                    }
                }
            }
        }

        // 视频应用内播放 Overlay；同时传入结果里的视频列表与当前下标。
        videoItem?.let { vid ->
            val videos = uiState.results.filter {
                // Recomputed on every recomposition while the player is open, so pages appended
                // meanwhile join the pool.
                MediaType.fromApiType(it.type) == MediaType.VIDEO
            }
            // If the playing item has left the results, for example after a new search,
            // indexOfFirst gives -1 and the index becomes 0.
            val idx = videos.indexOfFirst { it.id == vid.id }.coerceAtLeast(0)
            // ifEmpty keeps the pool non-empty. When the current results hold no videos, the pool
            // is just the item being played.
            MediaVideoPlayerOverlay(
                file = vid,
                streamUrl = streamUrl(vid.id),
                onClose = { videoItem = null },
                videoPool = videos.ifEmpty { listOf(vid) },
                activeIndex = idx,
                resolveStreamUrl = { fid: String -> streamUrl(fid) }
            )
        }

        // 图片沉浸式翻页：imageIndex ≥ 0 且结果里有图片时显示。
        if (imageIndex >= 0) {
            // Filtered again from the current results, so the index stored at click time is
            // applied to this fresh list.
            val imgs = uiState.results.filter {
                MediaType.fromApiType(it.type) == MediaType.IMAGE
            }
            // With no images in the results, nothing is drawn, but imageIndex keeps its value, so
            // the viewer shows again once images return.
            if (imgs.isNotEmpty()) {
                // Clamps a stale index into range: imageIndex 5 with 3 images opens index 2. The
                // bounds are valid because imgs is non-empty here.
                val safeStart = imageIndex.coerceIn(0, imgs.size - 1)
                // Closing resets imageIndex to -1, which is the only value that hides this viewer.
                MediaImageViewerOverlay(
                    initialIndex = safeStart,
                    images = imgs,
                    buildStreamUrl = { fid: String -> streamUrl(fid) },
                    onClose = { imageIndex = -1 }
                )
            }
        }

        // GIF 播放 Overlay；同时传入结果里的 GIF 列表与当前下标。
        gifItem?.let { item ->
            val gifs = uiState.results.filter {
                // The same pattern as video: the GIF subset is recomputed from the live results on
                // each recomposition.
                MediaType.fromApiType(it.type) == MediaType.GIF
            }
            // A GIF that is no longer in the results gives -1, which is raised to 0.
            val idx = gifs.indexOfFirst { it.id == item.id }.coerceAtLeast(0)
            // gifItems falls back to the single GIF when the filtered list is empty, so the viewer
            // always gets at least one entry.
            MediaGifViewerOverlay(
                gifItem = item,
                streamUrl = streamUrl(item.id),
                onClose = { gifItem = null },
                gifItems = gifs.ifEmpty { listOf(item) },
                initialIndex = idx
            )
        }

        // 文本条目走阅读 Overlay。
        textItem?.let { item ->
            MediaTextReaderOverlay(
                file = item,
                repository = repository,
                onClose = { textItem = null }
            )
        }
    }
}

/** 分类胶囊行：当前选中项金色渐变高亮。 */
@Composable
private fun SearchFilterRow(
    selected: SearchFilter,
    onSelect: (SearchFilter) -> Unit
) {
    // horizontalScroll comes before padding in the chain, so the side padding scrolls together
    // with the chips instead of staying fixed at the edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(start = 12.dp, top = 2.dp, end = 12.dp, bottom = 10.dp)
            .testTag("search_filter_row"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // One chip for each SearchFilter entry, in declaration order. Adding an entry adds a chip
        // with no change here.
        SearchFilter.entries.forEach { filter ->
            val isSelected = filter == selected
            Box(
                modifier = Modifier
                    .height(30.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(
                        if (isSelected) {
                            // Both colors are at 30% alpha, so the CanvasDark background shows
                            // through the selected chip.
                            Brush.linearGradient(
                                listOf(GoldLight.copy(alpha = 0.3f), GoldDark.copy(alpha = 0.3f))
                            )
                        } else {
                            // A two-stop gradient of one color gives a flat fill, but keeps both
                            // branches passing a Brush to the same background overload.
                            Brush.linearGradient(listOf(CanvasSurface, CanvasSurface))
                        }
                    )
                    .border(
                        1.dp,
                        if (isSelected) BevelHighlightStrong.copy(alpha = 0.8f) else BevelShadowDark,
                        RoundedCornerShape(15.dp)
                    )
                    .clickable { onSelect(filter) }
                    .padding(horizontal = 16.dp)
                    .testTag("search_filter_" + filter.tag),
                contentAlignment = Alignment.Center
            ) {
                // Selection is signaled both by color and by weight.
                Text(
                    text = filter.label,
                    color = if (isSelected) GoldLight else TextSecondary,
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                )
            }
        }
    }
}

/** 搜索历史：为空时显示提示，否则显示标题行（含清空全部）和历史列表。 */
@Composable
private fun SearchHistorySection(
    history: List<String>,
    onItemClick: (String) -> Unit,
    onItemDelete: (String) -> Unit,
    onClearAll: () -> Unit
) {
    // An empty history shows a prompt and returns early, so the header with the clear-all button
    // never appears without entries.
    if (history.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "输入关键词开始搜索",
                color = TextMuted,
                fontSize = 15.sp
            )
        }
        return
    }
    // A header row and a list fill the space together. The list has no explicit state, so its
    // scroll position lives only as long as this section is composed.
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 12.dp, end = 12.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "最近搜索",
                color = TextSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp
            )
            // Clears the whole history in one call, with no confirmation step.
            IconButton(
                onClick = onClearAll,
                modifier = Modifier
                    .size(32.dp)
                    .testTag("search_history_clear_all")
            ) {
                clearAllIcon()
            }
        }
        // When the history is longer than the screen, the list scrolls under the fixed header.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 24.dp)
        ) {
            // Keys are the keyword strings themselves, so history entries must be unique.
            // LazyColumn rejects duplicate keys.
            // All rows share one content type.
            itemsIndexed(
                items = history,
                key = { _, kw -> kw }
            ) { _, keyword ->
                val rowClick = remember(onItemClick, keyword) {
                    // An invokable class in place of a lambda. A new instance is made only when
                    // the callback or keyword changes.
                    SearchHistoryItemClick(onItemClick, keyword)
                }
                // clip comes before clickable, so the ripple follows the 12dp rounded corners.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(onClick = rowClick)
                        .padding(start = 8.dp, top = 10.dp, end = 4.dp, bottom = 10.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.History,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = TextMuted
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    // weight(1f) lets long keywords shrink and end in an ellipsis, while the
                    // delete button keeps its 32dp.
                    Text(
                        text = keyword,
                        color = TextPrimary,
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    // Built the same way as the row click, keyed on the delete callback and the
                    // keyword.
                    val deleteClick = remember(onItemDelete, keyword) {
                        SearchHistoryItemDelete(onItemDelete, keyword)
                    }
                    // The test tag embeds the keyword, so each row's delete button can be found by
                    // its text.
                    IconButton(
                        onClick = deleteClick,
                        modifier = Modifier
                            .size(32.dp)
                            .testTag("search_history_delete_$keyword")
                    ) {
                        deleteItemIcon()
                    }
                }
            }
        }
    }
}

/**
 * 搜索结果单条行。
 *
 * 左侧 56dp 缩略图区，无图时按 `MediaType` 显示彩色图标；
 * 标题对 `keyword` 做忽略大小写的高亮；标题下一行显示类型徽标和路径。
 */
@Composable
private fun SearchResultRow(
    item: MediaFileItem,
    keyword: String,
    thumbnailManager: LocalThumbnailManager,
    authToken: String?,
    streamUrl: String,
    onClick: () -> Unit
) {
    // The Android context that ImageRequest.Builder requires.
    val context = LocalContext.current
    // Parsed once per composition and reused for the accent color, the fallback icon and the
    // choice of thumbnail source.
    val type = MediaType.fromApiType(item.type)
    val themeColor = typeAccent(type)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(CardSurface)
            .border(0.8.dp, BevelShadowDark, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(10.dp)
            .testTag("search_result_${item.id}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 优先级：已缓存缩略图 → 视频缩略图懒提取 → 图片/GIF 直接字节流 → 类型图标兜底。
        // 缓存 key 用 item.id。
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(CanvasSurface),
            contentAlignment = Alignment.Center
        ) {
            // Seeded from the cache on the first composition for this id. A new id discards the
            // holder and looks up again.
            val cached = remember(item.id) {
                mutableStateOf(thumbnailManager.getCachedThumbnailFile(item.id))
            }
            // Keyed on id and URL, so a row reused for another item restarts the extraction check.
            LaunchedEffect(item.id, streamUrl) {
                // A file already found in the cache skips extraction entirely.
                if (cached.value != null) return@LaunchedEffect
                // Only videos are extracted here. Images and GIFs get no cached file from this
                // effect and load from their stream URL instead.
                if (type == MediaType.VIDEO) {
                    cached.value = thumbnailManager.loadOrExtractVideoThumbnail(item.id, streamUrl)
                }
            }
            // Read through the state holder, so a finished extraction recomposes this row with the
            // new file.
            val file = cached.value
            val imageModel: Any? = when {
                // A cached file that has since been deleted fails exists(). A video then falls
                // back to the type icon, while an image or GIF falls back to its stream URL.
                file != null && file.exists() -> file
                // 图片/GIF 可以直接拼字节流 URL 交给 Coil 现取。
                type == MediaType.IMAGE ||
                    type == MediaType.GIF -> streamUrl
                else -> null
            }
            // A null model means a video with no thumbnail or a text file, and both draw the
            // colored type icon.
            if (imageModel != null) {
                val builder = ImageRequest.Builder(context).data(imageModel)
                // The Bearer header is attached to both cached files and stream URLs whenever a
                // token exists.
                if (!authToken.isNullOrBlank()) {
                    builder.addHeader("Authorization", "Bearer $authToken")
                }
                // Uses the manager's own imageLoader rather than Coil's default, and Crop fills
                // the 56dp square.
                AsyncImage(
                    model = builder.crossfade(true).build(),
                    contentDescription = item.name,
                    imageLoader = thumbnailManager.imageLoader,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Tinted with the same accent color as the type badge.
                Icon(
                    imageVector = typeIcon(type),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = themeColor
                )
            }
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // Up to two lines, so long names still show the highlighted match before the ellipsis.
            Text(
                text = highlightKeyword(item.name, keyword),
                color = TextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The badge's fill and border are the accent color at lower alpha, so each type's
                // chip matches its icon tint.
                Text(
                    text = typeLabel(item),
                    color = themeColor,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(themeColor.copy(alpha = 0.16f))
                        .border(
                            width = 0.6.dp,
                            color = themeColor.copy(alpha = 0.5f),
                            shape = RoundedCornerShape(4.dp)
                        )
                        .padding(horizontal = 5.dp, vertical = 1.dp)
                )
                // The spacer sits inside the check, so an empty path leaves no gap after the
                // badge.
                if (item.path.isNotBlank()) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = item.path,
                        color = TextMuted,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * 给标题里所有 keyword（忽略大小写）子串加金色粗体和浅金背景。
 * 去掉首尾空白后为空则不高亮。
 */
private fun highlightKeyword(text: String, keyword: String): AnnotatedString {
    // Trimming means a query of "  " adds no styles, and " cat " matches "cat" only.
    val kw = keyword.trim()
    if (kw.isEmpty()) return AnnotatedString(text)
    val builder = AnnotatedString.Builder(text)
    // Case is ignored, so in "Cat.cat.mp4" the keyword "cat" matches at 0 and at 4.
    var idx = text.indexOf(string = kw, startIndex = 0, ignoreCase = true)
    while (idx >= 0) {
        // Each span covers exactly kw.length characters from the match start.
        builder.addStyle(
            SpanStyle(
                color = GoldLight,
                fontWeight = FontWeight.Bold,
                background = GoldPrimary.copy(alpha = 0.28f)
            ),
            start = idx,
            end = idx + kw.length
        )
        // The next search starts after the whole match, so matches never overlap: "aa" in "aaaa"
        // styles ranges 0..2 and 2..4, not three ranges.
        idx = text.indexOf(string = kw, startIndex = idx + kw.length, ignoreCase = true)
    }
    return builder.toAnnotatedString()
}

/** 扩展名（大写，最多 5 位）；没有合适扩展名时用类型名。 */
private fun typeLabel(item: MediaFileItem): String {
    // Takes the text after the last dot: "movie.mp4" gives "MP4" and "a.tar.gz" gives "GZ". A name
    // with no dot, or ending in a dot, gives "".
    val ext = item.name.substringAfterLast('.', "").uppercase()
    // Extensions of six or more characters are rejected: ".hidden" becomes "HIDDEN", which is too
    // long, so the type name is shown instead.
    if (ext.isNotEmpty() && ext.length <= 5) return ext
    // This when has no else branch, so the compiler requires every MediaType to be covered here,
    // as in typeIcon and typeAccent.
    return when (MediaType.fromApiType(item.type)) {
        MediaType.VIDEO -> "视频"
        MediaType.IMAGE -> "图片"
        MediaType.GIF -> "GIF"
        MediaType.TEXT -> "文本"
    }
}

/** Material Icon 图标映射。 */
private fun typeIcon(type: MediaType): ImageVector = when (type) {
    // Gives the fallback icon drawn when a row has no thumbnail image.
    MediaType.VIDEO -> Icons.Filled.Movie
    MediaType.IMAGE -> Icons.Filled.Image
    MediaType.GIF -> Icons.Filled.Animation
    MediaType.TEXT -> Icons.Filled.AutoStories
}

/** 类型主题色映射。 */
private fun typeAccent(type: MediaType): Color = when (type) {
    // One color per type, used for the icon tint and for both the fill and border of the badge.
    MediaType.VIDEO -> AccentVideo
    MediaType.IMAGE -> AccentPhoto
    MediaType.GIF -> AccentGif
    MediaType.TEXT -> AccentNovel
}

/** 监听列表滚动，最后可见条目距末尾不足 2 条时调用 [onReached]，之后等待 400ms。 */
private suspend fun snapshotBottomReached(listState: LazyListState, onReached: () -> Unit) {
    // snapshotFlow re-reads the layout whenever it changes, but emits only when the pair differs
    // from the last one. Scrolling that changes neither value emits nothing.
    snapshotFlow {
        val info = listState.layoutInfo
        // -1 when nothing is visible, which keeps the comparison below false for a non-empty list
        // before its first layout.
        val lastIndex = info.visibleItemsInfo.lastOrNull()?.index ?: -1
        // Counts every lazy item, including the loading footer when it is shown.
        val total = info.totalItemsCount
        Pair(lastIndex, total)
    }.collect { (lastIndex, total) ->
        if (total > 0 && lastIndex >= total - 2) {
            // The call runs on the effect's coroutine. Repeat calls before the next page arrives
            // depend on how loadMore guards itself.
            onReached()
            // The collector stays suspended while this delay runs, so no new pair is handled
            // during it, and later checks use whatever layout exists afterwards.
            delay(400)
        }
    }
}

/**
 * An invokable class used wherever a () -> Unit is expected. It holds the callback and the keyword
 * as fields.
 */
private class SearchHistoryItemClick(private val onItemClick: (String) -> Unit, private val keyword: String) :
    () -> Unit {
    /**
     * Passes the stored keyword, so the click does not depend on any value captured from the list
     * scope.
     */
    override fun invoke() = onItemClick(keyword)
}

/**
 * Mirrors SearchHistoryItemClick, but routes to the delete callback.
 */
private class SearchHistoryItemDelete(private val onItemDelete: (String) -> Unit, private val keyword: String) :
    () -> Unit {
    /**
     * Removes only this keyword. Other rows keep their keys, since the keys are the keyword
     * strings.
     */
    override fun invoke() = onItemDelete(keyword)
}

// 返回箭头图标
internal val backArrowIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
        modifier = Modifier.size(24.dp),
        tint = TextPrimary
    )
}

// 清空输入图标
internal val clearInputIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "清空输入",
        modifier = Modifier.size(16.dp),
        tint = TextMuted
    )
}

// 列表中的加载指示器
internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // The footer spinner is smaller and thinner than the full-page one, so it fits inside a
        // single list row.
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = GoldPrimary,
            strokeWidth = 2.dp
        )
    }
}

// 清空全部图标
internal val clearAllIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Clear,
        contentDescription = "清空全部",
        modifier = Modifier.size(18.dp),
        tint = TextMuted
    )
}

// 删除单条图标
internal val deleteItemIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.DeleteOutline,
        contentDescription = "删除该条",
        modifier = Modifier.size(18.dp),
        tint = TextMuted
    )
}
