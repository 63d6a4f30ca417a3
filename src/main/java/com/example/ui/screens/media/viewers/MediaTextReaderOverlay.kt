/*
 * Reads a remote text file in 64 KiB Range chunks. The first chunk loads in an effect keyed on the
 * file id and reloadKey, and later chunks are appended by loadNextChunk when a snapshotFlow sees
 * the scroll position within LOAD_MORE_DISTANCE_PX of the end. The raw bytes stay in loadedBytes,
 * and the whole buffer is decoded again into content after every append or encoding switch, so a
 * character split across a chunk boundary is rejoined on the next decode. Bookmarks store a scroll
 * offset in pixels and are saved per file id in SharedPreferences as a JSON array.
 */
package com.example.ui.screens.media.viewers

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.DownloadRepository
import com.example.data.FavoriteRepository
import com.example.data.MediaFileItem
import com.example.data.MediaRepository
import com.example.data.remote.ApiClient
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.goldLight
import com.example.ui.theme.textMuted

import java.io.IOException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/** Bytes asked for per Range request. */
private const val CHUNK_BYTES = 64 * 1024

/** The next chunk loads once the reader is this close (px) to the end of what is loaded. */
private const val LOAD_MORE_DISTANCE_PX = 2_000

/** Encodings the reader cycles through; the first is the default. */
private val READER_CHARSETS = listOf("UTF-8", "GBK", "Big5")

/**
 * Inside this preferences file, each file's bookmarks are stored under the key "bookmarks_"
 * followed by the file id.
 */
private const val BOOKMARK_PREFS = "text_reader_bookmarks"

/**
 * 小说阅读 Overlay：按 Range 分块加载文本，滚到末尾附近继续加载；单击正文显示/隐藏工具栏；
 * 切换编码、字号与背景；书签（添加、列表、跳转、删除、清空）保存在 SharedPreferences；收藏与下载。
 */
@Composable
internal fun MediaTextReaderOverlay(
    file: MediaFileItem,
    repository: MediaRepository,
    onClose: () -> Unit,
) {
    // Besides toasts, the context is used to open the preferences, get the two repositories, and
    // reach ApiClient for the HTTP client.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember(context) { context.getSharedPreferences(BOOKMARK_PREFS, Context.MODE_PRIVATE) }
    val favoriteRepository = remember(context) { FavoriteRepository.getInstance(context) }
    val downloadRepository = remember(context) { DownloadRepository.getInstance(context) }
    val scrollState = rememberScrollState()

    // State remembered with file.id as the key starts fresh when another file is shown. The plain
    // remember values below (encoding, visibility, panel, font size, background) carry over to the
    // next file.
    val isLoading = remember(file.id) { mutableStateOf(true) }
    val isLoadingMore = remember(file.id) { mutableStateOf(false) }
    val hasMore = remember(file.id) { mutableStateOf(false) }
    val errorMessage = remember(file.id) { mutableStateOf<String?>(null) }
    // The size of this buffer is the start offset of the next Range request, so it must only ever
    // hold bytes that are contiguous from offset 0.
    val loadedBytes = remember(file.id) { mutableStateOf(ByteArray(0)) }
    // Stays 0 until the first chunk arrives; loadNextChunk keeps the old value when a response has
    // no total.
    val totalSize = remember(file.id) { mutableLongStateOf(0L) }
    // An index into READER_CHARSETS. It is not keyed on file.id, so the chosen encoding also
    // applies to the next file's first chunk.
    val charsetIndex = remember { mutableStateOf(0) }
    val content = remember(file.id) { mutableStateOf("") }
    // Bumped only by the retry button, which restarts the first-chunk effect.
    val reloadKey = remember { mutableIntStateOf(0) }

    val uiVisible = remember { mutableStateOf(true) }
    val panel = remember { mutableStateOf(ReaderPanel.NONE) }
    val fontSize = remember { mutableIntStateOf(18) }
    val background = remember { mutableStateOf(ReaderBackground.SEPIA) }
    // Read from preferences once per file id. Every later change writes through saveBookmarks
    // immediately.
    val bookmarks = remember(file.id) { mutableStateOf(readBookmarks(prefs, file.id)) }
    val showBookmarkList = remember { mutableStateOf(false) }
    // Null means no jump is waiting; setting a position triggers the scroll effect below.
    val pendingScrollTo = remember { mutableStateOf<Int?>(null) }

    // The first chunk; "重试" runs it again.
    LaunchedEffect(file.id, reloadKey.intValue) {
        // Clearing errorMessage and setting isLoading before the fetch makes the content area show
        // the spinner during a retry.
        isLoading.value = true
        errorMessage.value = null
        runCatching { fetchRangeChunk(context, repository, file.id, 0L) }
            .onSuccess { chunk ->
                loadedBytes.value = chunk.bytes
                // The Content-Range total is used when present; otherwise the chunk's own size is
                // used. For example, a 206 with total 120000 and 65536 bytes gives hasMore true,
                // while a 200 with 5000 bytes gives total 5000 and hasMore false.
                totalSize.longValue = chunk.totalSize ?: chunk.bytes.size.toLong()
                hasMore.value = chunk.isPartial && chunk.bytes.size < totalSize.longValue
                // The chunk is decoded with the encoding selected at the moment the fetch
                // finishes.
                content.value = decodeText(chunk.bytes, charsetIndex.value)
            }
            .onFailure { errorMessage.value = it.message ?: "加载失败" }
        // Runs after both success and failure; the auto-load flow does nothing while this is true.
        isLoading.value = false
    }

    // Loads the next text chunk each time the reader comes near the end of what is loaded.
    LaunchedEffect(file.id) {
        // With maxValue 10000 the condition turns true once the scroll reaches 8000.
        // distinctUntilChanged fires only on a change from false to true. isLoadingMore going true
        // and then false, or maxValue growing after an append, resets the condition, so each new
        // approach to the end loads once. When the text is shorter than the screen, maxValue is 0
        // and the condition holds at once, so chunks keep loading until the text is long enough.
        snapshotFlow {
            hasMore.value && !isLoading.value && !isLoadingMore.value &&
                scrollState.value >= scrollState.maxValue - LOAD_MORE_DISTANCE_PX
        }.distinctUntilChanged().collect { value ->
            // False is ignored; the flow itself checks isLoading and hasMore.
            if (value) {
                // loadNextChunk checks the same flags again before it starts a request.
                loadNextChunk(
                    scope,
                    isLoading,
                    isLoadingMore,
                    hasMore,
                    context,
                    repository,
                    file,
                    loadedBytes,
                    totalSize,
                    charsetIndex,
                    content
                )
            }
        }
    }

    // A bookmark jump waits until the text is laid out, then scrolls as far as it can.
    LaunchedEffect(pendingScrollTo.value) {
        val target = pendingScrollTo.value ?: return@LaunchedEffect
        // A position of 0 scrolls straight to the top without waiting. A positive target is capped
        // at the value awaitScrollMax returns.
        scrollState.scrollTo(if (target > 0) target.coerceAtMost(awaitScrollMax(scrollState)) else 0)
        // Reset after each jump, so choosing the same bookmark again changes the key and runs the
        // effect again.
        pendingScrollTo.value = null
    }

    // Keyed on Unit, so both lists are fetched once while the overlay is in composition, not again
    // when the file changes.
    LaunchedEffect(Unit) {
        favoriteRepository.fetchFavorites()
        downloadRepository.fetchDownloads()
    }
    // Both icons follow the repositories' shared id sets, so changes made elsewhere also appear
    // here.
    val favoriteIds by favoriteRepository.favoriteIds.collectAsState()
    val downloadedIds by downloadRepository.downloadedIds.collectAsState()
    val isFavorite = favoriteIds.contains(file.id)
    val isDownloaded = downloadedIds.contains(file.id)

    // Back first closes an open font or color panel; only a back press with no panel open closes
    // the reader.
    BackHandler {
        when {
            panel.value != ReaderPanel.NONE -> panel.value = ReaderPanel.NONE
            else -> onClose()
        }
    }

    // The text color is chosen from the background's isDark flag.
    val textColor = if (background.value.isDark) Color(0xFFB8B8C0) else Color(0xFF2B2B2B)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(background.value.color)
            .testTag("text_reader_overlay")
    ) {
        // The first load takes priority over an error, and an error takes priority over the text;
        // the spinner for later chunks is part of the text column.
        when {
            isLoading.value -> CircularProgressIndicator(color = GoldPrimary, modifier = Modifier.align(Alignment.Center))
            errorMessage.value != null -> Column(
                modifier = Modifier.align(Alignment.Center).padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(errorMessage.value.orEmpty(), color = textColor, fontSize = 15.sp)
                Spacer(Modifier.size(16.dp))
                OutlinedButton(
                    onClick = { reloadKey.intValue++ },
                    modifier = Modifier.testTag("reader_retry_button")
                ) {
                    Icon(Icons.Default.Refresh, null, tint = goldLight)
                    Spacer(Modifier.width(6.dp))
                    Text("重试", color = goldLight)
                }
            }
            else -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // A tap shows or hides both bars and always closes the panel. A drag that
                        // scrolls the column does not count as a tap.
                        detectTapGestures(onTap = {
                            uiVisible.value = !uiVisible.value
                            panel.value = ReaderPanel.NONE
                        })
                    }
                    .verticalScroll(scrollState)
                    .statusBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 64.dp)
            ) {
                // The line height is 1.6 times the font size, so the default 18 gives 28.8sp.
                Text(
                    text = content.value,
                    color = textColor,
                    fontSize = fontSize.intValue.sp,
                    lineHeight = (fontSize.intValue * 1.6f).sp,
                    modifier = Modifier.testTag("reader_content_text")
                )
                // This spinner sits below the text inside the scrolling column, so it adds to
                // maxValue while the next chunk loads.
                if (isLoadingMore.value) {
                    CircularProgressIndicator(
                        color = GoldPrimary,
                        modifier = Modifier.align(Alignment.CenterHorizontally).padding(16.dp).size(24.dp)
                    )
                }
            }
        }

        // Top bar: close, title, favorite, download, bookmarks
        AnimatedVisibility(
            visible = uiVisible.value,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn(), exit = fadeOut()
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.85f), Color.Black.copy(alpha = 0.6f))))
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onClose, modifier = Modifier.testTag("reader_close_button")) {
                    Icon(Icons.Default.Close, "关闭", Modifier.size(20.dp), tint = Color.White)
                }
                Text(
                    text = file.name,
                    color = TextPrimary,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // The favorite and download calls run in the composition's scope, so they are
                // cancelled if the overlay leaves composition.
                IconButton(onClick = { scope.launch { toggleFavorite(favoriteRepository, file, context) } }) {
                    Icon(
                        if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        if (isFavorite) "已收藏" else "未收藏",
                        tint = if (isFavorite) Color(0xFFEF4444) else Color.White
                    )
                }
                IconButton(onClick = { scope.launch { addToDownloadQueue(downloadRepository, file, context) } }) {
                    Icon(
                        if (isDownloaded) Icons.Filled.DownloadDone else Icons.Filled.Download,
                        if (isDownloaded) "已在下载队列" else "下载",
                        tint = if (isDownloaded) GoldPrimary else Color.White
                    )
                }
                // The new bookmark records the scroll offset in pixels. Its preview starts at the
                // matching share of the characters: 100,000 characters at position 3000 of
                // maxValue 12000 gives an offset of 25,000. The product is computed as a Long so
                // it cannot overflow Int. The list is re-sorted by position and saved at once, and
                // a duplicate position is kept as a separate entry.
                IconButton(
                    onClick = {
                        val text = content.value
                        val position = scrollState.value
                        // The preview starts at the same share of the text as the scroll position.
                        val offset = if (scrollState.maxValue > 0) {
                            (text.length.toLong() * position / scrollState.maxValue).toInt().coerceIn(0, text.length)
                        } else 0
                        val bm = ReaderBookmark(
                            position,
                            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date()),
                            text.substring(offset).trim().take(40).replace('\n', ' ')
                        )
                        val updated = (bookmarks.value + bm).sortedWith(BookmarkPositionComparator())
                        bookmarks.value = updated
                        saveBookmarks(prefs, file.id, updated)
                        Toast.makeText(context, "已添加书签", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.testTag("reader_add_bookmark_button")
                ) {
                    Icon(Icons.Default.BookmarkAdd, "添加书签", tint = Color.White)
                }
                // The list dialog only opens when there is at least one bookmark; otherwise a
                // toast is shown.
                IconButton(
                    onClick = {
                        if (bookmarks.value.isEmpty()) {
                            Toast.makeText(context, "暂无书签", Toast.LENGTH_SHORT).show()
                        } else {
                            showBookmarkList.value = true
                        }
                    },
                    modifier = Modifier.testTag("reader_bookmark_list_button")
                ) {
                    Icon(Icons.Default.Bookmark, "书签列表", tint = Color.White)
                }
            }
        }

        // Bottom bar: the font and color panels, and the encoding switch
        AnimatedVisibility(
            visible = uiVisible.value,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(), exit = fadeOut()
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.8f))
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                // Only one panel shows at a time, above the row of buttons that switch between
                // them.
                when (panel.value) {
                    ReaderPanel.FONT -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("A", color = Color.White, fontSize = 13.sp)
                        // The slider covers 12 to 32, and toInt truncates, so a value of 18.7 sets
                        // font size 18.
                        Slider(
                            value = fontSize.intValue.toFloat(),
                            onValueChange = { fontSize.intValue = it.toInt() },
                            valueRange = 12f..32f,
                            colors = SliderDefaults.colors(thumbColor = GoldPrimary, activeTrackColor = GoldPrimary),
                            modifier = Modifier.weight(1f).padding(horizontal = 12.dp)
                        )
                        Text("A", color = Color.White, fontSize = 22.sp)
                    }
                    ReaderPanel.COLOR -> Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly
                    ) {
                        // The chips appear in the order the enum entries are declared, and a tap
                        // sets the background at once.
                        ReaderBackground.entries.forEach { bg ->
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                modifier = Modifier.clickable { background.value = bg }
                            ) {
                                // The selected background's chip gets the GoldPrimary ring; all
                                // the others get gray.
                                Box(
                                    Modifier
                                        .size(36.dp)
                                        .clip(CircleShape)
                                        .background(bg.color)
                                        .border(2.dp, if (bg == background.value) GoldPrimary else Color.Gray, CircleShape)
                                )
                                Text(bg.label, color = Color.White, fontSize = 12.sp)
                            }
                        }
                    }
                    ReaderPanel.NONE -> {}
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    // Pressing the button of the panel that is already open closes it.
                    TextButton(onClick = {
                        panel.value = if (panel.value == ReaderPanel.FONT) ReaderPanel.NONE else ReaderPanel.FONT
                    }) { Text("字号", color = Color.White) }
                    TextButton(onClick = {
                        panel.value = if (panel.value == ReaderPanel.COLOR) ReaderPanel.NONE else ReaderPanel.COLOR
                    }) { Text("背景", color = Color.White) }
                    // The encoding cycles through the list and wraps around: from index 2, (2 + 1)
                    // % 3 gives 0, which is UTF-8.
                    TextButton(
                        onClick = {
                            // The loaded bytes are decoded again; nothing is fetched.
                            charsetIndex.value = (charsetIndex.value + 1) % READER_CHARSETS.size
                            content.value = decodeText(loadedBytes.value, charsetIndex.value)
                        },
                        modifier = Modifier.testTag("reader_charset_button")
                    ) { Text("编码：${READER_CHARSETS[charsetIndex.value]}", color = Color.White) }
                }
            }
        }
    }

    if (showBookmarkList.value) {
        // The "清空全部" button empties both the in-memory list and the saved entry, then closes the
        // dialog without asking for a second confirmation.
        AlertDialog(
            onDismissRequest = { showBookmarkList.value = false },
            title = { Text("书签") },
            text = {
                val items = bookmarks.value
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    // Rows are built by index without a key, so after a deletion the rows that
                    // follow shift to new indices.
                    items(items.size) { index ->
                        val bm = items[index]
                        // maxValue is snapshot state, so reading it here recomposes the row when the
                        // scroll range changes.
                        val contentLength = scrollState.maxValue

                        // remember compares its keys with equals, and ReaderBookmark is a data
                        // class, so two equal bookmarks produce equal keys.
                        val onBookmarkClick = remember(bm, context) {
                            {
                                showBookmarkList.value = false
                                uiVisible.value = true
                                // Showing the bars and setting the target hand the scroll to the
                                // pendingScrollTo effect, which runs after this dialog has closed.
                                pendingScrollTo.value = bm.position
                                android.widget.Toast.makeText(context, "已跳转到书签位置", android.widget.Toast.LENGTH_SHORT).show()
                            }
                        }

                        // The lambda reads bookmarks.value when it is clicked, not when it is
                        // remembered, so it works on the current list.
                        val onDeleteClick = remember(bookmarks, bm, prefs, file, context) {
                            {
                                // Removes by identity (!==), so only this exact instance is dropped,
                                // even if another bookmark has the same position.
                                val updated = bookmarks.value.filter { it !== bm }
                                bookmarks.value = updated
                                saveBookmarks(prefs, file.id, updated)
                                // Closes the list once no bookmarks remain.
                                if (updated.isEmpty()) showBookmarkList.value = false
                                android.widget.Toast.makeText(context, "已删除该书签", android.widget.Toast.LENGTH_SHORT).show()
                            }
                        }

                        BookmarkRow(
                            bm = bm,
                            contentLength = contentLength,
                            onClickAction = onBookmarkClick,
                            onDeleteAction = onDeleteClick
                        )
                    }
                }
            },
            // The clear-all label uses the same color value as the bookmark delete icon.
            confirmButton = {
                TextButton(onClick = {
                    bookmarks.value = emptyList()
                    saveBookmarks(prefs, file.id, emptyList())
                    showBookmarkList.value = false
                    Toast.makeText(context, "已清空书签", Toast.LENGTH_SHORT).show()
                }) {
                    Text("清空全部", color = Color(0xFFEF4444))
                }
            },
            dismissButton = {
                TextButton(onClick = { showBookmarkList.value = false }) {
                    Text("关闭", color = textMuted)
                }
            }
        )
    }
}

/** One bookmark: its preview, how far into the text it is, and when it was added. */
@Composable
private fun BookmarkRow(
    bm: ReaderBookmark,
    contentLength: Int,
    onClickAction: () -> Unit,
    onDeleteAction: () -> Unit
) {
    // The percentage is the stored offset over the current maxValue: 3000 of 12000 gives 25. It is
    // computed as a Long, capped to 0 to 100 because a stored offset can exceed the current range,
    // and shown as 0 when the range is 0.
    val percent = if (contentLength > 0) (bm.position * 100L / contentLength).coerceIn(0L, 100L) else 0L
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClickAction)
            .padding(vertical = 6.dp)
            .testTag("reader_bookmark_row"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(bm.preview, color = TextPrimary, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("$percent% · ${bm.date}", color = textMuted, fontSize = 12.sp)
        }
        IconButton(onClick = onDeleteAction) {
            // Bookmark delete icon, 18dp, two smaller than the close icon. It carries its own
            // description because it has no text.
            Icon(Icons.Default.Delete, "删除该书签", Modifier.size(18.dp), tint = Color(0xFFEF4444))
        }
    }
}

/** Fetches CHUNK_BYTES from [start] with a Range request; the token comes from the media client. */
private suspend fun fetchRangeChunk(
    context: Context,
    mediaRepository: MediaRepository,
    mediaId: String,
    start: Long
): RangeChunk = withContext(Dispatchers.IO) {
    // Range end points are inclusive, so a start of 65536 asks for bytes=65536-131071, which is
    // exactly CHUNK_BYTES bytes.
    val request = Request.Builder()
        .url(mediaRepository.buildStreamUrl(mediaId))
        .header("Range", "bytes=$start-${start + CHUNK_BYTES - 1}")
        .build()
    // The blocking execute runs on the IO dispatcher, and use closes the response even when an
    // exception is thrown.
    ApiClient.getInstance(context).mediaOkHttpClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw IOException("加载文本失败 (HTTP ${response.code})")
        // A missing body is treated as an empty chunk; loadNextChunk then stops because of that
        // empty chunk.
        val bytes = response.body?.bytes() ?: ByteArray(0)
        // "Content-Range: bytes 0-65535/120000" carries the total; a 200 answer is the whole file.
        val total = response.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull()
            ?: if (response.code == 206) null else bytes.size.toLong()
        // isPartial is true only for 206. A 206 response with no readable total in its header
        // returns a null totalSize.
        RangeChunk(bytes, total, response.code == 206)
    }
}

/** Loads the chunk after the loaded bytes and appends it; a failure keeps what is shown. */
private fun loadNextChunk(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    context: Context,
    mediaRepository: MediaRepository,
    textItem: MediaFileItem,
    loadedBytes: MutableState<ByteArray>,
    totalSize: MutableLongState,
    charsetIndex: MutableState<Int>,
    content: MutableState<String>
) {
    // The check on isLoading keeps a later chunk from overlapping a first-chunk load that is still
    // running.
    if (isLoading.value || isLoadingMore.value || !hasMore.value) return
    // The flag is set before the launch, so a second call made in the same frame returns at the
    // guard above.
    isLoadingMore.value = true
    scope.launch {
        // The offset is read when the coroutine starts, which is the end of the bytes loaded so
        // far.
        runCatching { fetchRangeChunk(context, mediaRepository, textItem.id, loadedBytes.value.size.toLong()) }
            .onSuccess { chunk ->
                // A 200 answer is the whole file, so it replaces rather than appends.
                loadedBytes.value = if (chunk.isPartial) loadedBytes.value + chunk.bytes else chunk.bytes
                // A response without a total keeps the total that is already known.
                chunk.totalSize?.let { totalSize.longValue = it }
                // Loading stops on an empty chunk or when the loaded size reaches the total: 65536
                // + 54464 = 120000 of 120000 gives false.
                hasMore.value = chunk.isPartial && chunk.bytes.isNotEmpty() && loadedBytes.value.size < totalSize.longValue
                content.value = decodeText(loadedBytes.value, charsetIndex.value)
            }
            .onFailure {
                // After a failure no more chunks are requested for this file until the first-chunk
                // effect runs again and sets hasMore anew.
                hasMore.value = false
                Toast.makeText(context, "加载后续内容失败：${it.message ?: "网络异常"}", Toast.LENGTH_SHORT).show()
            }
        // Cleared after both success and failure, which lets the scroll flow's condition turn true
        // again.
        isLoadingMore.value = false
    }
}

/**
 * The index must be within READER_CHARSETS. Bytes that are not valid in that encoding become
 * replacement characters instead of throwing an error.
 */
private fun decodeText(bytes: ByteArray, charsetIndex: Int): String =
    String(bytes, Charset.forName(READER_CHARSETS[charsetIndex]))

/**
 * The whole list is written again on every change; apply stores it in memory at once and writes it
 * to disk in the background.
 */
private fun saveBookmarks(prefs: SharedPreferences, id: String, list: List<ReaderBookmark>) {
    val array = JSONArray()
    list.forEach { array.put(JSONObject().put("position", it.position).put("date", it.date).put("preview", it.preview)) }
    prefs.edit().putString("bookmarks_$id", array.toString()).apply()
}

private fun readBookmarks(prefs: SharedPreferences, id: String): List<ReaderBookmark> {
    // A missing or unreadable value gives an empty list rather than an error.
    val array = runCatching { JSONArray(prefs.getString("bookmarks_$id", null) ?: "[]") }.getOrElse { JSONArray() }
    // Entries that are not objects are skipped, and missing fields default to position 0 and empty
    // text.
    return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        .map { ReaderBookmark(it.optInt("position"), it.optString("date"), it.optString("preview")) }
}

/**
 * date is kept as text, so it can't be compared as time directly.
 */
private data class ReaderBookmark(
    val position: Int,
    val date: String,
    val preview: String
)

/**
 * Sorts by position, ascending.
 */
private class BookmarkPositionComparator : Comparator<ReaderBookmark> {
    /**
     * sortedWith is a stable sort, so bookmarks with equal positions keep their insertion order.
     */
    override fun compare(a: ReaderBookmark, b: ReaderBookmark): Int {
        return kotlin.comparisons.compareValues(a.position, b.position)
    }
}

/**
 * totalSize is nullable, so readers must handle a chunk with no total.
 */
private class RangeChunk(
    val bytes: ByteArray,
    val totalSize: Long?,
    val isPartial: Boolean
)

/**
 * NONE is the closed state; one value covers which panel shows.
 */
private enum class ReaderPanel { NONE, FONT, COLOR }

/**
 * Only DARK sets isDark, letting callers pick contrasting text.
 */
private enum class ReaderBackground(val color: Color, val label: String, val isDark: Boolean) {
    /**
     * The declaration order of these entries is the order of the chips in the color panel.
     */
    WHITE(Color(0xFFFFFFFF), "白色", false),
    SEPIA(Color(0xFFF5EFE0), "米黄", false),
    GREEN(Color(0xFFCCE8CF), "浅绿", false),
    DARK(Color(0xFF141419), "黑色", true)
}
