/*
 * Shows a full-screen video viewer that pages sideways through a list of media items and plays
 * only the page the pager has settled on. Each settled item gets its own ExoPlayer and a fresh set
 * of playback state holders, all keyed by the item id. Effects keyed on that player attach a
 * listener, poll the position to count watch time, drive the hold-to-boost mode and pause on
 * lifecycle pause. When the player is disposed, they flush pending watch time before releasing it.
 * A pointer handler object turns taps, double taps and long presses into control toggles, ±10 s
 * seeks and boost mode, while the bottom bar offers the same seeks plus favorite, download and
 * fullscreen.
 */
package com.example.ui.screens.media.viewers

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.view.TextureView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import com.example.data.DownloadRepository
import com.example.data.FavoriteRepository
import com.example.data.HistoryRepository
import com.example.data.MediaFileItem
import com.example.data.formatClock
import com.example.data.local.PrefManager
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.TextPrimary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 视频播放 Overlay：左右翻页浏览同目录的视频，单击显示/隐藏控制栏，双击左/右半屏 ±10 秒，
 * 长按左/右半屏快退/倍速快进，全屏横屏，收藏与下载，关闭时把观看进度写入观看历史。
 */
@Composable
internal fun MediaVideoPlayerOverlay(
    file: MediaFileItem,
    streamUrl: String,
    onClose: () -> Unit,
    videoPool: List<MediaFileItem> = listOf(file),
    activeIndex: Int = 0,
    resolveStreamUrl: (String) -> String,
) {
    // Used for the repository singletons, the player's token lookup and the toasts.
    val context = LocalContext.current
    // Null when the composition's context is not an Activity, in which case the fullscreen and
    // restore effects below do nothing.
    val activity = context as? Activity
    val lifecycleOwner = LocalLifecycleOwner.current
    // Scope of this composition, so the tip-hiding delays, the boost timers and the favorite and
    // download calls are cancelled when the overlay leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Falling back to the opened file keeps items non-empty, so the coerceIn range below is never
    // inverted; e.g. activeIndex 7 with 3 items starts on page 2, and -1 starts on page 0.
    val items = videoPool.ifEmpty { listOf(file) }
    val pagerState = rememberPagerState(
        initialPage = activeIndex.coerceIn(0, items.size - 1),
        pageCount = { items.size }
    )
    // The player follows the settled page, so a swipe in progress does not build players.
    val activeVideoItem = items.getOrElse(pagerState.settledPage) { file }

    // Keyed on context, so the singleton lookup reruns only if the composition's context changes.
    val favoriteRepository = remember(context) { FavoriteRepository.getInstance(context) }
    val downloadRepository = remember(context) { DownloadRepository.getInstance(context) }
    val historyRepository = remember(context) { HistoryRepository.getInstance(context) }

    // Playback state of the active video; a new video starts from fresh state.
    val isBuffering = remember(activeVideoItem.id) { mutableStateOf(true) }
    // This holder, the buffering flag, isPlaying, duration and the video size are never written in
    // this composable; they are handed to the listener and only read here.
    val errorMessage = remember(activeVideoItem.id) { mutableStateOf<String?>(null) }
    val isAuthError = remember(activeVideoItem.id) { mutableStateOf(false) }
    val isPlaying = remember(activeVideoItem.id) { mutableStateOf(false) }
    // Zero stands for a duration that is not yet known; the slider and the forward seeks test for
    // a value above zero before using it.
    val duration = remember(activeVideoItem.id) { mutableLongStateOf(0L) }
    val currentPosition = remember(activeVideoItem.id) { mutableLongStateOf(0L) }
    // Width and height stay 0 until a size is known, which makes the texture view fill the page
    // instead of using an aspect ratio.
    val videoWidth = remember(activeVideoItem.id) { mutableIntStateOf(0) }
    val videoHeight = remember(activeVideoItem.id) { mutableIntStateOf(0) }
    // Milliseconds played but not yet reported; the polling loop adds to it and flushWatchProgress
    // drains it in whole seconds.
    val pendingWatchMs = remember(activeVideoItem.id) { mutableLongStateOf(0L) }
    // Not keyed by the item, so after a page change it still holds the previous video's id until
    // it is updated, and the new page keeps showing its name over black.
    val renderedVideoId = remember { mutableStateOf<String?>(null) }
    // This holder and the ones below are not keyed, so control visibility, the boost state and
    // fullscreen carry over when the page changes.
    val showControls = remember { mutableStateOf(true) }
    val showRewindTip = remember { mutableStateOf(false) }
    val showForwardTip = remember { mutableStateOf(false) }
    // Besides driving the boost effect, a value other than NONE turns off pager swiping.
    val boostMode = remember { mutableStateOf(BoostMode.NONE) }
    val isFullscreen = remember { mutableStateOf(false) }

    // The item the caller opened plays from the URL it passed; the other pages resolve theirs by id.
    val exoPlayer = remember(activeVideoItem.id) {
        // Opening item A with pool [A, B]: A plays streamUrl; after swiping to B, resolveStreamUrl
        // is called with B's id.
        val url = if (activeVideoItem.id == file.id) streamUrl else resolveStreamUrl(activeVideoItem.id)
        // The player starts loading and playing as soon as it is built, so each settled page
        // begins playback without a separate call.
        buildStreamPlayer(context, url)
    }

    // When the item id changes, a new player is remembered, this effect is disposed for the old
    // one (which releases it) and runs again for the new one.
    DisposableEffect(exoPlayer) {
        val listener = VideoPlayerListener(
            exoPlayer, isBuffering, errorMessage, duration, activeVideoItem, isPlaying,
            renderedVideoId, videoWidth, videoHeight, activeVideoItem, isAuthError
        )
        // Added before anything else reads the player, so the state holders follow it from its
        // first event.
        exoPlayer.addListener(listener)
        onDispose {
            // Progress is flushed before stop and release, while the player can still be read.
            flushWatchProgress(historyRepository, activeVideoItem, exoPlayer, pendingWatchMs)
            exoPlayer.removeListener(listener)
            // The listener goes first so the stop does not write state.
            exoPlayer.stop()
            // Clearing the items and then releasing frees the player for good; because every
            // effect and handler is keyed on exoPlayer, none of them keeps using a released
            // instance.
            exoPlayer.clearMediaItems()
            exoPlayer.release()
        }
    }

    // Every 500 ms: the shown position follows the player; time actually played accumulates, the
    // history entry is reported once 3 s have played, and each full 10 s of watch time is flushed.
    LaunchedEffect(exoPlayer) {
        // Watch time is measured with the wall clock between ticks, not from position changes, so
        // seeking forward or backward does not count as time watched.
        var lastTick = System.currentTimeMillis()
        while (true) {
            delay(500)
            val now = System.currentTimeMillis()
            // Clamped so the clock text and slider never get a negative value.
            currentPosition.longValue = exoPlayer.currentPosition.coerceAtLeast(0L)
            if (isPlaying.value) {
                // With steady playback each tick adds about 500 ms; after about 20 ticks the total
                // passes 10,000, and a flush of 10,040 ms reports 10 s and keeps 40 ms.
                pendingWatchMs.longValue += now - lastTick
                historyRepository.checkAndReportHistory(activeVideoItem.id, currentPosition.longValue)
                if (pendingWatchMs.longValue >= 10_000L) {
                    flushWatchProgress(historyRepository, activeVideoItem, exoPlayer, pendingWatchMs)
                }
            }
            // Advanced even while paused, so the paused gap is not added on the first tick after
            // playback resumes.
            lastTick = now
        }
    }

    // Hold boost: the right half plays at 2x, the left half steps back 1 s every 250 ms.
    LaunchedEffect(exoPlayer, boostMode.value) {
        // The effect restarts on every mode change; the REWIND loop only ends when that restart or
        // a player change cancels it at its delay.
        when (boostMode.value) {
            BoostMode.FORWARD -> exoPlayer.setPlaybackSpeed(2f)
            BoostMode.REWIND -> while (true) {
                // Four steps per second move the position back about 4 s per second held; e.g. a
                // hold from 30,000 ms lasting one second ends near 26,000 ms, never below 0.
                exoPlayer.seekTo((exoPlayer.currentPosition - 1_000L).coerceAtLeast(0L))
                delay(250)
            }
            // Also reached when the effect first runs, so a new player starts at normal speed
            // unless a forward hold is still active.
            BoostMode.NONE -> exoPlayer.setPlaybackSpeed(1f)
        }
    }

    // Leaving the app pauses the video.
    DisposableEffect(lifecycleOwner, exoPlayer) {
        // Only ON_PAUSE is handled; nothing here resumes playback when the app comes back.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) exoPlayer.pause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removes the observer when the effect leaves composition or restarts on new keys.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Fullscreen turns the screen to landscape and hides the system bars.
    LaunchedEffect(isFullscreen.value) {
        // Runs once on entry with false too, so opening the overlay also asks for portrait and
        // shows the system bars.
        val act = activity ?: return@LaunchedEffect
        val insetsController = WindowCompat.getInsetsController(act.window, act.window.decorView)
        if (isFullscreen.value) {
            // SENSOR_LANDSCAPE lets the sensor choose either landscape direction.
            act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            insetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }
    // Keyed on the activity, so the restore runs when the overlay leaves composition, whether or
    // not fullscreen was ever entered.
    DisposableEffect(activity) {
        // Always restores portrait and shows system bars on dispose; a null activity makes this a
        // no-op.
        onDispose {
            activity?.let { act ->
                act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                val window = act.window
                WindowCompat.getInsetsController(window, window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    BackHandler {
        // In fullscreen the first back press only leaves fullscreen; a second one closes the
        // overlay.
        if (isFullscreen.value) isFullscreen.value = false else onClose()
    }

    // Keyed on Unit, so both lists are fetched once per overlay, not once per page.
    LaunchedEffect(Unit) {
        favoriteRepository.fetchFavorites()
        downloadRepository.fetchDownloads()
    }
    val favoriteIds by favoriteRepository.favoriteIds.collectAsState()
    val downloadedIds by downloadRepository.downloadedIds.collectAsState()
    // Recomputed on every recomposition from the collected id sets, so the icons follow the
    // repositories' latest emissions and the current page.
    val isFavorite = favoriteIds.contains(activeVideoItem.id)
    val isDownloaded = downloadedIds.contains(activeVideoItem.id)

    // One handler per player; together with pointerInput keyed on the same player, gesture
    // detection restarts and acts on the new player after a page change.
    val pointerHandler = remember(exoPlayer) {
        MediaVideoPlayerOverlayPointerHandler(
            exoPlayer, coroutineScope, currentPosition, showRewindTip, duration, showForwardTip,
            boostMode, showControls
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(exoPlayer, pointerHandler)
            .testTag("video_player_overlay")
    ) {
        // The key ties each page's composition to its item id.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = boostMode.value == BoostMode.NONE,
            key = { index -> items[index].id },
        ) { page ->
            val videoItem = items[page]
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Only the settled page hosts a TextureView; other pages show black with the item
                // name.
                if (videoItem.id == activeVideoItem.id) {
                    // Example: a 1920 x 1080 video gives a ratio of about 1.78, so the view fills
                    // the width and its height is width / 1.78; until the size is known it fills
                    // the page.
                    val sized = videoWidth.intValue > 0 && videoHeight.intValue > 0
                    AndroidView(
                        factory = { TextureView(it) },
                        update = { exoPlayer.setVideoTextureView(it) },
                        modifier = if (sized) {
                            Modifier.fillMaxWidth().aspectRatio(videoWidth.intValue.toFloat() / videoHeight.intValue)
                        } else {
                            Modifier.fillMaxSize()
                        }
                    )
                }
                // Until its first frame shows, a page shows its name over the black background.
                if (renderedVideoId.value != videoItem.id) {
                    Text(
                        text = videoItem.name,
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 32.dp).padding(top = 96.dp)
                    )
                }
            }
        }

        // An error message takes precedence over the buffering spinner; auth errors are drawn in
        // GoldPrimary instead of white.
        if (errorMessage.value != null) {
            Text(
                text = errorMessage.value.orEmpty(),
                color = if (isAuthError.value) GoldPrimary else Color.White,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 32.dp)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(12.dp))
                    .padding(16.dp)
                    .testTag("video_error_text")
            )
        } else if (isBuffering.value) {
            CircularProgressIndicator(color = GoldPrimary, modifier = Modifier.align(Alignment.Center).size(40.dp))
        }

        // The rewind tip leaves SeekTipChip's third parameter at its default.
        AnimatedVisibility(
            visible = showRewindTip.value,
            modifier = Modifier.align(Alignment.CenterStart).padding(start = 48.dp),
            enter = fadeIn(), exit = fadeOut()
        ) {
            SeekTipChip(Icons.Default.FastRewind, "-10s")
        }
        // The forward seek tip passes true as its third argument, where the rewind tip keeps the
        // default.
        AnimatedVisibility(
            visible = showForwardTip.value,
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 48.dp),
            enter = fadeIn(), exit = fadeOut()
        ) {
            SeekTipChip(Icons.Default.FastForward, "+10s", true)
        }
        // Shown only while a long press holds boost mode, at the top below the status bar.
        if (boostMode.value != BoostMode.NONE) {
            Text(
                text = if (boostMode.value == BoostMode.FORWARD) "2 倍速快进中" else "快退中",
                color = Color.White,
                fontSize = 13.sp,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 64.dp)
                    .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 6.dp)
            )
        }

        // Top bar
        AnimatedVisibility(
            visible = showControls.value,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn(), exit = fadeOut()
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.85f), Color.Transparent)))
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Follows the settled page, like the player.
                Text(
                    text = activeVideoItem.name,
                    color = TextPrimary,
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f).testTag("video_title_text")
                )
                // Uses currentPage, which changes during a swipe, so the counter can move on
                // before the title and the player do.
                Text(
                    text = "${pagerState.currentPage + 1} / ${items.size}",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 12.dp)
                )
                // Closes directly, even in fullscreen, unlike the back handler.
                IconButton(
                    onClick = onClose,
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.2f))
                        .testTag("video_player_close_button")
                ) {
                    // Same close icon as the text reader overlay: 20dp, white.
                    Icon(Icons.Default.Close, "关闭", Modifier.size(20.dp), tint = Color.White)
                }
            }
        }

        // Bottom bar: progress, seek, play/pause, favorite, download, fullscreen
        AnimatedVisibility(
            visible = showControls.value,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(), exit = fadeOut()
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.88f))))
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // formatClock receives whole seconds; e.g. 75,400 ms is passed as 75.
                    Text(formatClock(currentPosition.longValue / 1000L), color = Color.White, fontSize = 12.sp)
                    // The value is the played fraction; e.g. 30,000 ms of 120,000 ms gives 0.25,
                    // and with an unknown duration the slider rests at 0 and ignores drags.
                    Slider(
                        value = if (duration.longValue > 0L) {
                            (currentPosition.longValue.toFloat() / duration.longValue).coerceIn(0f, 1f)
                        } else 0f,
                        onValueChange = { fraction ->
                            if (duration.longValue > 0L) {
                                // Example: dragging to 0.5 of a 120,000 ms video seeks to 60,000
                                // ms.
                                val target = (duration.longValue * fraction).toLong()
                                exoPlayer.seekTo(target)
                                // Set right away so the thumb stays where it was dragged instead
                                // of jumping back until the next 500 ms poll.
                                currentPosition.longValue = target
                            }
                        },
                        colors = SliderDefaults.colors(thumbColor = GoldPrimary, activeTrackColor = GoldPrimary),
                        modifier = Modifier.weight(1f).padding(horizontal = 8.dp)
                    )
                    Text(formatClock(duration.longValue / 1000L), color = Color.White, fontSize = 12.sp)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Same clamped 10 s step back as a double tap on the left half.
                    IconButton(onClick = {
                        exoPlayer.seekTo((exoPlayer.currentPosition - 10_000L).coerceAtLeast(0L))
                        currentPosition.longValue = exoPlayer.currentPosition.coerceAtLeast(0L)
                    }) {
                        // Seek buttons are drawn at 80% alpha, dimmer than the fully white close icon.
                        Icon(Icons.Default.FastRewind, "快退10秒", Modifier.size(20.dp), tint = Color.White.copy(alpha = 0.8f))
                    }
                    // Decides from the player itself rather than from the isPlaying state, so the
                    // tap acts on the player's actual state.
                    IconButton(
                        onClick = { if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play() },
                        modifier = Modifier.testTag("video_play_pause_button")
                    ) {
                        Icon(
                            if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                            if (isPlaying.value) "暂停" else "播放",
                            Modifier.size(28.dp),
                            tint = Color.White
                        )
                    }
                    // Same 10 s step forward as a double tap on the right half, clamped to the
                    // duration when it is known.
                    IconButton(onClick = {
                        val dur = duration.longValue
                        exoPlayer.seekTo(
                            if (dur > 0L) (exoPlayer.currentPosition + 10_000L).coerceAtMost(dur)
                            else exoPlayer.currentPosition + 10_000L
                        )
                        currentPosition.longValue = exoPlayer.currentPosition.coerceAtLeast(0L)
                    }) {
                        Icon(Icons.Default.FastForward, "快进10秒", Modifier.size(20.dp), tint = Color.White.copy(alpha = 0.8f))
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // The click captures the current page's item, so a swipe made before the call
                    // finishes does not change which item is toggled.
                    IconButton(
                        onClick = {
                            coroutineScope.launch { toggleFavoriteAndNotify(favoriteRepository, activeVideoItem, context) }
                        },
                        modifier = Modifier.testTag("video_favorite_button")
                    ) {
                        Icon(
                            if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                            if (isFavorite) "已收藏" else "未收藏",
                            tint = if (isFavorite) Color(0xFFEF4444) else Color.White
                        )
                    }
                    // Launched in the overlay's scope; the icon turns to the done state only when
                    // the item's id shows up in downloadedIds.
                    IconButton(
                        onClick = {
                            coroutineScope.launch { addToDownloadQueue(downloadRepository, activeVideoItem, context) }
                        },
                        modifier = Modifier.testTag("video_download_button")
                    ) {
                        Icon(
                            if (isDownloaded) Icons.Filled.DownloadDone else Icons.Filled.Download,
                            if (isDownloaded) "已在下载队列" else "下载",
                            tint = if (isDownloaded) GoldPrimary else Color.White
                        )
                    }
                    // Flipping the flag restarts the fullscreen effect, which changes the
                    // orientation and the system bars.
                    IconButton(onClick = { isFullscreen.value = !isFullscreen.value }) {
                        Icon(
                            if (isFullscreen.value) Icons.Default.FullscreenExit else Icons.Default.Fullscreen,
                            if (isFullscreen.value) "退出全屏" else "全屏",
                            tint = Color.White
                        )
                    }
                }
            }
        }
    }
}

/** The ±10 s tip shown after a double tap; the forward tip puts its icon after the text. */
@Composable
private fun SeekTipChip(icon: ImageVector, text: String, isForward: Boolean = false) {
    Row(
        modifier = Modifier
            .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(20.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon comes first for the rewind tip and after the text for the forward tip.
        if (!isForward) Icon(icon, null, Modifier.size(20.dp), tint = Color.White)
        Text(text, color = Color.White, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 4.dp))
        if (isForward) Icon(icon, null, Modifier.size(20.dp), tint = Color.White)
    }
}

/** The player fetches the stream from the server itself, with the login token as a Bearer header. */
private fun buildStreamPlayer(context: Context, url: String): ExoPlayer {
    // The token is read each time a player is built, so every page change picks up the token
    // stored at that moment.
    val token = PrefManager(context).getAccessToken()
    // Cross-protocol redirects are allowed, so a redirect between http and https is followed
    // rather than failing.
    val dataSourceFactory = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
    // A null or blank token sends no Authorization header at all.
    if (!token.isNullOrBlank()) {
        dataSourceFactory.setDefaultRequestProperties(mapOf("Authorization" to "Bearer $token"))
    }
    return ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
        .build()
        .apply {
            setMediaItem(MediaItem.fromUri(url))
            // Preparing with playWhenReady set starts loading and then playback without any
            // further call.
            prepare()
            playWhenReady = true
        }
}

/**
 * Reports the history entry once the position has reached 3 s, and the whole seconds of watch time
 * not yet reported together with the position; the leftover below one second stays pending.
 */
private fun flushWatchProgress(
    historyRepository: HistoryRepository,
    item: MediaFileItem,
    player: ExoPlayer,
    pendingWatchMs: MutableLongState
) {
    // The same clamped position feeds both reports.
    val positionMs = player.currentPosition.coerceAtLeast(0L)
    historyRepository.checkAndReportHistory(item.id, positionMs)
    // Example: 12,750 pending ms gives 12 s, reported with the position in whole seconds; with
    // under 1,000 ms pending, only checkAndReportHistory runs.
    val seconds = pendingWatchMs.longValue / 1000L
    if (seconds > 0L) {
        historyRepository.reportProgress(item.id, seconds, positionMs / 1000L)
        // Subtracting rather than zeroing means 12,750 becomes 750, which counts toward the next
        // flush.
        pendingWatchMs.longValue -= seconds * 1000L
    }
}

/**
 * Holds the same state holders as the overlay, so gestures change the UI state that the overlay
 * reads.
 */
private class MediaVideoPlayerOverlayPointerHandler(
    private val exoPlayer: ExoPlayer,
    private val coroutineScope: CoroutineScope,
    private val currentPosition: MutableLongState,
    private val showRewindTip: MutableState<Boolean>,
    private val duration: MutableLongState,
    private val showForwardTip: MutableState<Boolean>,
    private val boostMode: MutableState<BoostMode>,
    private val showControls: MutableState<Boolean>
) : PointerInputEventHandler {
    /**
     * Runs inside pointerInput and restarts whenever that modifier's keys change.
     */
    override suspend fun PointerInputScope.invoke() {
        // Shared by onPress and onTap. onTap still fires after releasing a long hold, so this flag
        // keeps a boost hold from also toggling the controls.
        var longPressConsumed = false
        // Because onDoubleTap is given, detectTapGestures holds back onTap until the double-tap
        // window has passed, so a single tap toggles the controls a moment after release.
        detectTapGestures(
            onDoubleTap = { offset ->
                if (offset.x < size.width / 2) {
                    // Clamped at 0, so a rewind from 4,000 ms lands on 0 instead of -6,000.
                    exoPlayer.seekTo((exoPlayer.currentPosition - 10_000L).coerceAtLeast(0L))
                    // Copies the position into UI state right after seeking, so the shown time
                    // follows the jump at once.
                    currentPosition.longValue = exoPlayer.currentPosition.coerceAtLeast(0L)
                    showRewindTip.value = true
                    coroutineScope.launch {
                        delay(700)
                        showRewindTip.value = false
                    }
                } else {
                    // With a known duration the jump stops at the end. When the duration is 0
                    // (unknown), the jump is not clamped.
                    exoPlayer.seekTo(
                        if (duration.longValue > 0L) {
                            (exoPlayer.currentPosition + 10_000L).coerceAtMost(duration.longValue)
                        } else {
                            // Clamping this case to a duration of 0 would send every forward jump
                            // to the start.
                            exoPlayer.currentPosition + 10_000L
                        }
                    )
                    currentPosition.longValue = exoPlayer.currentPosition.coerceAtLeast(0L)
                    showForwardTip.value = true
                    coroutineScope.launch {
                        delay(700)
                        showForwardTip.value = false
                    }
                }
            },
            onPress = { offset ->
                longPressConsumed = false
                val isLeft = offset.x < size.width / 2
                // Holding for 400 ms switches to boost mode until the press is released
                val job = coroutineScope.launch {
                    delay(400)
                    // Set before the mode switch, so on release NONE is restored and onTap skips
                    // the toggle.
                    longPressConsumed = true
                    boostMode.value = if (isLeft) BoostMode.REWIND else BoostMode.FORWARD
                }
                tryAwaitRelease()
                job.cancel()
                if (longPressConsumed) {
                    boostMode.value = BoostMode.NONE
                }
            },
            onTap = {
                if (!longPressConsumed) {
                    showControls.value = !showControls.value
                }
            }
        )
    }
}

/**
 * Runs in the overlay's coroutine scope, so the toast appears after the repository call finishes.
 */
private suspend fun toggleFavoriteAndNotify(
    repository: FavoriteRepository,
    item: MediaFileItem,
    context: Context
) {
    // The success Boolean picks which message to show. A failure with a null message falls back to
    // the default text.
    repository.toggleFavorite(item.id)
        .onSuccess {
            // A true result means the item is now a favorite; false means it was removed.
            val text = if (it) "已收藏" else "已取消收藏"
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }
        .onFailure {
            // Example: a failure with the message "timeout" shows 操作失败：timeout.
            Toast.makeText(context, "操作失败：${it.message ?: "网络异常"}", Toast.LENGTH_SHORT).show()
        }
}
