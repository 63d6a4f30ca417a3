/*
 * Shows a list of media items full-screen in a swipeable pager, with pinch zoom, rotation and
 * panning, and fading top and bottom bars for the title, close, favorite, download and position.
 * The pager's current page drives everything else: it keys the zoom, rotation and pan state, picks
 * which page gets the transform, and chooses the item whose favorite and download state is shown.
 * Three pointer handlers on the root Box share that gesture state with the current page's graphics
 * layer. Paging is switched off while zoomed in so that one-finger drags pan instead. While an
 * item is showing, a keyed effect reports its opening and its watch time to the history
 * repository.
 */
package com.example.ui.screens.media.viewers

import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.ImageLoader
import coil.compose.SubcomposeAsyncImage
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.request.ImageRequest

import com.example.data.DownloadRepository
import com.example.data.FavoriteRepository
import com.example.data.HistoryRepository
import com.example.data.MediaFileItem
import com.example.data.remote.ApiClient
import com.example.media.LocalThumbnailManager
import com.example.ui.theme.BevelHighlightStrong
import com.example.ui.theme.CardSurface
import com.example.ui.theme.CardSurfaceElevated
import com.example.ui.theme.GoldGlow
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Full-screen viewer; items are paged by position, buildStreamUrl maps an item id to the URL that
 * is loaded, and onClose is called from both the back gesture and the close button.
 */
@Composable
fun MediaViewerScaffold(
    items: List<MediaFileItem>,
    initialIndex: Int,
    buildStreamUrl: (String) -> String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    gifMode: Boolean = false,
    hideControlsOnDefault: Boolean = false,
) {
    // The context is passed to the repository singletons, the image loaders, the image requests
    // and the toasts.
    val context = LocalContext.current
    // Scope for the click handlers' repository calls; it is tied to this composition, so pending
    // calls are cancelled when the viewer leaves.
    val scope = rememberCoroutineScope()
    // Clamps the start page into range: with 3 items and initialIndex 7 it opens page 2, and with
    // an empty list coerceIn(0, 0) gives page 0.
    val pagerState = rememberPagerState(
        initialPage = initialIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0)),
        pageCount = { items.size }
    )
    val currentPage = pagerState.currentPage
    // Null when the list is empty or the page is out of range; every use below handles that case.
    val currentItem = items.getOrNull(currentPage)

    // Gesture state
    var scale by remember(currentPage) { mutableFloatStateOf(1f) }
    // Like scale above, rotation and pan are remembered with currentPage as key, so settling on
    // another page resets the transform to scale 1, no rotation and no offset.
    var rotation by remember(currentPage) { mutableFloatStateOf(0f) }
    var pan by remember(currentPage) { mutableStateOf(Offset.Zero) }

    // Controls
    var controlsVisible by remember { mutableStateOf(!hideControlsOnDefault) }

    // Repositories are fetched once per context and their flows are collected below.
    val favoriteRepo = remember(context) { FavoriteRepository.getInstance(context) }
    val downloadRepo = remember(context) { DownloadRepository.getInstance(context) }
    val historyRepo = remember(context) { HistoryRepository.getInstance(context) }

    // History: report open + accumulating watch time (every ~10s)
    val sessionStart = remember(currentItem?.id) { mutableLongStateOf(System.currentTimeMillis()) }
    // Runs once per item id and is cancelled when the id changes or the viewer leaves; an absent
    // item or id reports nothing.
    LaunchedEffect(currentItem?.id) {
        val item = currentItem ?: return@LaunchedEffect
        val id = item.id ?: return@LaunchedEffect
        historyRepo.reportMediaOpened(id)
        // An initial progress of 1 is sent as soon as the item opens, before any interval has
        // passed.
        historyRepo.reportProgress(id, 1)
        sessionStart.longValue = System.currentTimeMillis()
        // Every 10 s it reports the whole seconds since the last report and restarts the clock; if
        // 10.7 s have passed it sends 10 and the 0.7 s is dropped, because the clock restarts at
        // now.
        while (true) {
            delay(10_000)
            val now = System.currentTimeMillis()
            val elapsed = (now - sessionStart.longValue) / 1000
            if (elapsed > 0) {
                historyRepo.reportProgress(id, elapsed)
                sessionStart.longValue = now
            }
        }
    }

    // Keyed on Unit, so favorites and downloads are fetched once when the viewer enters
    // composition, not on each page change.
    LaunchedEffect(Unit) {
        favoriteRepo.fetchFavorites()
        downloadRepo.fetchDownloads()
    }

    val favoriteIds by favoriteRepo.favoriteIds.collectAsState()
    val downloadedIds by downloadRepo.downloadedIds.collectAsState()
    val currentId = currentItem?.id.orEmpty()
    // An empty id never counts as favorited or downloaded, even if the sets hold an empty string.
    val isFavorite = currentId.isNotEmpty() && favoriteIds.contains(currentId)
    val isDownloaded = currentId.isNotEmpty() && downloadedIds.contains(currentId)

    // In GIF mode this loader gets an animated decoder: ImageDecoder on API 28 and up, GifDecoder
    // below that. Otherwise it is the shared loader from LocalThumbnailManager.
    val gifImageLoader = if (gifMode) {
        remember(context) {
            ImageLoader.Builder(context)
                .okHttpClient { ApiClient.getInstance(context).mediaOkHttpClient }
                .components {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        add(ImageDecoderDecoder.Factory())
                    } else {
                        add(GifDecoder.Factory())
                    }
                }
                .build()
        }
    } else {
        remember(context) { LocalThumbnailManager.getInstance(context).imageLoader }
    }

    // Loader with the media HTTP client and no GIF decoder; the pager uses it only for off-screen
    // pages in GIF mode.
    val imageLoader = remember(context) {
        ImageLoader.Builder(context)
            .okHttpClient { ApiClient.getInstance(context).mediaOkHttpClient }
            .build()
    }

    // Each mode gets its own test tag, so tests can tell the GIF viewer's close button from the
    // image viewer's.
    val closeTestTag = if (gifMode) "gif_viewer_close_button" else "image_viewer_close_button"

    // Always enabled, so back closes the viewer instead of reaching any outer handler.
    BackHandler(enabled = true, onBack = { onClose() })

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(if (gifMode) Color(0xFF09090D) else Color(0xFF08080C))
            .pointerInput(currentPage) {
                // A single tap shows or hides both bars. A double tap toggles the zoom: above 1.5x
                // it resets scale, rotation and pan, otherwise it jumps to 2x. So from 1.2x it
                // goes to 2x, and from 2x back to 1x.
                detectTapGestures(
                    onTap = { controlsVisible = !controlsVisible },
                    onDoubleTap = {
                        if (scale > 1.5f) { scale = 1f; rotation = 0f; pan = Offset.Zero }
                        else { scale = 2f }
                    }
                )
            }
            .pointerInput(currentPage) {
                // Handles the multi-touch transform. requireUnconsumed = false lets it start even
                // when another handler has taken the down event.
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        val changes = event.changes
                        val pointerCount = changes.count { it.pressed }
                        // Only events with two or more pressed pointers are used and consumed.
                        // One-finger moves pass through untouched to the pager and the drag
                        // handler.
                        if (pointerCount >= 2) {
                            val zoom = event.calculateZoom()
                            // Scale is kept between 0.5x and 5x. Rotation and pan accumulate
                            // without any limit.
                            scale = (scale * zoom).coerceIn(0.5f, 5f)
                            rotation = rotation + event.calculateRotation()
                            pan = pan + event.calculatePan()
                            changes.forEach { it.consume() }
                        }
                    } while (event.changes.any { it.pressed })
                }
            }
            .pointerInput(currentPage, scale > 1f) {
                // Drag panning exists only while zoomed in; at scale 1 or below no drag detector
                // is installed and horizontal swipes page.
                if (scale > 1f) {
                    detectDragGestures { change, dragAmount ->
                        pan = pan + dragAmount
                        change.consume()
                    }
                }
            }
    ) {
        // Swiping between pages is blocked while zoomed so one-finger drags pan instead. Pages are
        // keyed by item id, with the index used when an item is missing.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = scale <= 1f,
            key = { index -> items.getOrNull(index)?.id ?: index },
        ) { page ->
            val item = items.getOrNull(page)
            if (item != null) {
                val isCurrent = page == currentPage
                // The stream URL is built once per item id, not on every recomposition.
                val streamUrl = remember(item.id) { buildStreamUrl(item.id) }
                // Only the current page crossfades in; neighbours pre-loaded by the pager appear
                // without the animation.
                val imageRequest = ImageRequest.Builder(context)
                    .data(streamUrl)
                    .crossfade(isCurrent)
                    .build()
                // In GIF mode, off-screen pages use the plain loader and only the current page
                // uses the animated loader. Outside GIF mode every page uses gifImageLoader, which
                // then holds the thumbnail manager's loader.
                val loader = if (gifMode && !isCurrent) imageLoader else gifImageLoader
                SubcomposeAsyncImage(
                    model = imageRequest,
                    contentDescription = item.name,
                    modifier = Modifier
                        .fillMaxSize()
                        .then(
                            if (isCurrent) {
                                // Only the current page takes the shared scale, pan and rotation,
                                // so neighbours slide in untransformed.
                                Modifier.graphicsLayer(
                                    scaleX = scale,
                                    scaleY = scale,
                                    translationX = pan.x,
                                    translationY = pan.y,
                                    rotationZ = rotation
                                )
                            } else Modifier
                        ),
                    contentScale = ContentScale.Fit,
                    imageLoader = loader,
                    loading = { ViewerImageLoading() },
                )
            }
        }

        // Top bar
        AnimatedVisibility(
            visible = controlsVisible,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn(), exit = fadeOut()
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.85f), Color.Transparent)))
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Title of the current page's item, or blank when there is none, cut to one line
                // with an ellipsis.
                Text(
                    text = currentItem?.name.orEmpty(),
                    color = TextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("viewer_title_text"),
                )
                Spacer(modifier = Modifier.width(12.dp))
                // Closes through the same onClose as the back handler.
                IconButton(
                    onClick = onClose,
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.2f))
                        .testTag(closeTestTag)
                ) { ViewerCloseIcon() }
            }
        }

        // Bottom action row (favorite + download)
        AnimatedVisibility(
            visible = controlsVisible,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(), exit = fadeOut()
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.88f))))
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Favorite
                val favIcon = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder
                // Icon, label and colours all switch on isFavorite: red with alpha 0.8 border and
                // 0.4 glow when favorited, theme colours when not.
                val favDesc = if (isFavorite) "已收藏" else "未收藏"
                val favTint = if (isFavorite) FavoriteRed else TextPrimary
                val favBorder = if (isFavorite) FavoriteRed.copy(alpha = 0.8f) else BevelHighlightStrong
                val favGlow = if (isFavorite) FavoriteRed.copy(alpha = 0.4f) else GoldGlow
                // Disabled when there is no current item; the click handler checks for null again
                // before launching.
                ViewerActionButton(
                    icon = favIcon,
                    contentDescription = favDesc,
                    tint = favTint,
                    borderColor = favBorder,
                    glowColor = favGlow,
                    enabled = currentItem != null,
                    testTag = "viewer_favorite_button",
                    onClick = {
                        currentItem?.let { item ->
                            scope.launch {
                                // On success the result carries whether the item was added or
                                // removed, and that picks the toast text. On failure the toast
                                // shows the exception message or a fixed fallback.
                                val result = favoriteRepo.toggleFavorite(item.id)
                                result.onSuccess { added ->
                                    Toast.makeText(
                                        context,
                                        if (added) "已收藏" else "已取消收藏",
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                }.onFailure { e ->
                                    Toast.makeText(context, e.message ?: "操作失败", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    },
                )

                Spacer(modifier = Modifier.width(16.dp))

                // Download
                val dlIcon = if (isDownloaded) Icons.Filled.DownloadDone else Icons.Filled.Download
                // isDownloaded turns the icon, tint and border gold; otherwise the glow falls back
                // to black.
                val dlDesc = if (isDownloaded) "已在下载队列" else "下载"
                ViewerActionButton(
                    icon = dlIcon,
                    contentDescription = dlDesc,
                    tint = if (isDownloaded) GoldPrimary else TextPrimary,
                    borderColor = if (isDownloaded) GoldPrimary else BevelHighlightStrong,
                    glowColor = if (isDownloaded) GoldGlow else Color.Black,
                    enabled = currentItem != null,
                    testTag = "viewer_download_button",
                    onClick = {
                        currentItem?.let { item ->
                            scope.launch {
                                // Only the failure path reads the result value; success always
                                // shows the same queued toast.
                                val result = downloadRepo.downloadMedia(item.id)
                                result.onSuccess {
                                    Toast.makeText(context, "已加入下载队列", Toast.LENGTH_SHORT).show()
                                }.onFailure { e ->
                                    Toast.makeText(context, e.message ?: "下载失败", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    },
                )

                // The weighted spacer takes up the free width and pushes the position text to the
                // right edge.
                Spacer(modifier = Modifier.weight(1f))

                // Position is one-based: page 0 of 5 items reads as 1 of 5.
                Text(
                    text = "当前第 ${currentPage + 1} 个 / 共 ${items.size} 个",
                    color = TextSecondary,
                    fontSize = 13.sp,
                    maxLines = 1,
                    modifier = Modifier.testTag("viewer_index_text"),
                )
            }
        }
    }
}

/**
 * Round 46 dp action button: the shadow's ambient colour gives the glow, a radial surface gradient
 * and a 1.2 dp border sit inside it, and when enabled is false clicks are ignored but the button
 * is still drawn.
 */
@Composable
private fun ViewerActionButton(
    icon: ImageVector,
    contentDescription: String,
    tint: Color,
    borderColor: Color,
    glowColor: Color,
    enabled: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    // clip comes after shadow so the shadow is drawn outside the circle while the background,
    // border and ripple stay inside it.
    Box(
        modifier = Modifier
            .size(46.dp)
            .shadow(
                elevation = 10.dp,
                shape = CircleShape,
                ambientColor = glowColor,
            )
            .clip(CircleShape)
            .background(Brush.radialGradient(listOf(CardSurfaceElevated, CardSurface)))
            .border(1.2.dp, borderColor, CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .testTag(testTag),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = tint,
            modifier = Modifier.size(24.dp),
        )
    }
}

/** Spinner shown while a page's image loads. */
@Composable
private fun ViewerImageLoading() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = GoldPrimary, modifier = Modifier.size(36.dp))
    }
}

/** The viewers' close icon: 20dp, white. */
@Composable
private fun ViewerCloseIcon() {
    Icon(Icons.Filled.Close, "关闭", Modifier.size(20.dp), tint = Color.White)
}

/**
 * Red for the favorited state; the favorite button uses it as is for the tint and at reduced alpha
 * for its border and glow.
 */
private val FavoriteRed = Color(0xFFEF4444)
private val SwipeThreshold = 72.dp
