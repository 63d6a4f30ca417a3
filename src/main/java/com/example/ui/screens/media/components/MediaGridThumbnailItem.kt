/*
 * Draws one square, rounded card of a media grid, choosing a base layer by media type and stacking
 * shared overlays above it. The current display mode, read from a shared state flow, decides
 * whether cached thumbnails may be shown and, together with the caller's flag, whether new ones
 * may be fetched or extracted. Videos get their thumbnail file and duration from the thumbnail
 * manager inside a launched effect. Images and GIFs are loaded by Coil through the manager's image
 * loader, with a bearer token and cache keys built from the item id and the constants at the end.
 * After the type-specific content the Box draws, in order, the type badge, the bottom-right label,
 * the missing veil and the selection layer, so each later layer covers earlier ones. Taps go to
 * onClick, and long presses are enabled only when a long-click handler is passed.
 */
package com.example.ui.screens.media.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.example.data.MediaFileItem
import com.example.data.MediaType
import com.example.data.formatMediaDuration
import com.example.data.local.DisplayModeHolder
import com.example.data.local.PrefManager
import com.example.media.LocalThumbnailManager
import com.example.ui.theme.accentGif
import com.example.ui.theme.accentNovel
import com.example.ui.theme.accentVideo
import com.example.ui.theme.bevelShadowDark
import com.example.ui.theme.cardSurface
import com.example.ui.theme.cardSurfaceElevated
import com.example.ui.theme.goldLight
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import java.io.File

/** 选择模式下圆形勾选框的尺寸。 */
private val SELECTION_BOX_SIZE = 28.dp

/**
 * 卡片网格单项：
 * - VIDEO：通过 [LocalThumbnailManager] 读取或抽取缩略图与时长；叠加播放图标与时长徽章。
 * - IMAGE/GIF：由 Coil 异步加载缩略图，磁盘/内存 cacheKey 为 `img_thumb_{id}_360` / `gif_thumb_{id}_360`。
 * - TEXT：渲染文档图标 + 文件名 + 大小。
 *
 * 选择模式下在中央绘制圆形勾选框（未选中为半透明黑底白边、已选中为金色实心带勾，
 * 选中时叠金色半透明遮罩），未进入选择模式时不绘制任何勾选 UI。
 *
 * [selectionMode]/[isSelected] 控制选择 UI；[onLongClick] 非空时启用长按。
 * [typeBadgeLabel] 非空时在右上角显示类型角标。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MediaGridThumbnailItem(
    item: MediaFileItem,
    mediaType: MediaType,
    thumbnailManager: LocalThumbnailManager,
    buildStreamUrl: (String) -> String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selectionMode: Boolean = false,
    isSelected: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    /**
     * 右下角标签文本（可选），null 或空白则不显示。
     */
    bottomRightLabel: String? = null,
    /**
     * 右上角类型角标（可选），null 或空白则不显示。
     */
    typeBadgeLabel: String? = null,
    /**
     * 是否显示「已失效」覆盖：true 时整体加半透明黑罩，并在卡片中央显示「已失效」角标，
     * 点击行为仍由 [onClick] 决定。false 为正常状态。
     */
    isMissing: Boolean = false,
    /** 是否允许为新资源生成缩略图。 */
    allowThumbnailExtraction: Boolean = true
) {
    // The context is used both to build PrefManager and to build every Coil ImageRequest in the
    // VIDEO, IMAGE and GIF branches.
    val context = LocalContext.current
    // Keyed on the context so one PrefManager is kept per context across recompositions instead of
    // being rebuilt on every pass.
    val prefManager = remember(context) { PrefManager(context) }
    // With no key, this keeps the token read on first composition for as long as this item stays
    // composed, so a token saved later is not seen until the item re-enters composition. A null or
    // blank token means image requests go out with no Authorization header.
    val accessToken = remember { prefManager.getAccessToken() }
    // Keyed only on item.id, so the URL is built once per item and a different buildStreamUrl
    // lambda passed later does not change it. VIDEO hands this URL to the manager to extract from,
    // while IMAGE and GIF load it directly.
    val thumbUrl = remember(item.id) { buildStreamUrl(item.id) }
    // collectAsStateWithLifecycle without an initial value needs mode to be a StateFlow; each new
    // mode recomposes the item, which restarts the video effect and rebuilds the image requests
    // with the new cache policies.
    val mode = DisplayModeHolder.mode.collectAsStateWithLifecycle().value
    // 当前显示模式允许联网生成新缩略图，且调用方允许抽取。
    val canFetchNew = mode.allowsNetworkThumbnail && allowThumbnailExtraction
    // 是否允许展示已有缓存的缩略图；为 false 时仅显示纯色占位。
    val allowsCachedThumbnail = mode.allowsCachedThumbnail

    // With a long-click handler, combinedClickable sends taps to onClick and long presses to
    // onLongClick and labels the long-press action for accessibility; without one, plain clickable
    // is used, so no long-press gesture is registered.
    val clickModifier = if (onLongClick != null) {
        Modifier.combinedClickable(onLongClickLabel = "选择", onLongClick = onLongClick, onClick = onClick)
    } else {
        Modifier.clickable(onClick = onClick)
    }
    // One shape serves both the clip and the border, so the border follows the clipped corners
    // exactly.
    val shape = RoundedCornerShape(12.dp)

    // Clip comes before background and border so both follow the rounded corners. isSelected alone
    // changes the border width and colour even when selectionMode is false, though the tint and
    // circle below need selectionMode.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .clip(shape)
            .background(cardSurface)
            // 选中时描边为金色，未选中用暗描边。
            .border(
                width = if (isSelected) 2.dp else 0.8.dp,
                color = if (isSelected) goldPrimary else bevelShadowDark,
                shape = shape
            )
            .then(clickModifier)
            .testTag("media_grid_item_${item.id}"),
        contentAlignment = Alignment.TopStart
    ) {
        // Each branch draws only its base layer and its own type marks; the overlays after this
        // when are shared by every type.
        when (mediaType) {
            MediaType.VIDEO -> {
                // Both states are keyed on item.id, so when this call site is reused for another
                // item they start again at null, and the placeholder shows instead of the previous
                // item's thumbnail or duration.
                val thumbnailFile = remember(item.id) { mutableStateOf<File?>(null) }
                val durationSeconds = remember(item.id) { mutableStateOf<Long?>(null) }
                // The effect restarts when the item, its URL or any of the mode flags changes. For
                // changes other than item.id, the old file stays on screen until the new result is
                // assigned. The duration is read only after the thumbnail call returns.
                LaunchedEffect(item.id, thumbUrl, allowThumbnailExtraction, allowsCachedThumbnail, canFetchNew) {
                    // 模式不展示缓存 → 不拉本地缩略图，用占位；否则读本地缓存 + 可联网时补抽。
                    thumbnailFile.value = if (allowsCachedThumbnail) {
                        // allowExtraction carries canFetchNew, so when the mode forbids network
                        // thumbnails or the caller forbids extraction, the manager is asked not to
                        // extract; a null result leaves the placeholder below.
                        thumbnailManager.loadOrExtractVideoThumbnail(
                            mediaId = item.id,
                            videoUrl = thumbUrl,
                            allowExtraction = canFetchNew
                        )
                    } else null
                    // Clearing the duration when cached thumbnails are hidden also hides the
                    // duration badge, since that badge is drawn only for a non-null value.
                    durationSeconds.value = if (allowsCachedThumbnail) {
                        thumbnailManager.getVideoDurationSeconds(item.id)
                    } else null
                }
                val file = thumbnailFile.value
                // The existence check runs on every recomposition, so a thumbnail file deleted
                // after loading falls back to the placeholder instead of being passed to Coil.
                if (file != null && file.exists()) {
                    // Loaded through the manager's imageLoader, so this image uses the same loader
                    // and caches as the IMAGE and GIF branches.
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(file)
                            .crossfade(true)
                            .build(),
                        contentDescription = item.name,
                        imageLoader = thumbnailManager.imageLoader,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    // Same plain placeholder colour as the IMAGE and GIF branches use when nothing
                    // can be shown.
                    Box(Modifier.fillMaxSize().background(Color(0xFF16161E)))
                }
                // 渐变遮罩：下半部分加黑色渐变，确保底部文字对比度。
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            brush = Brush.verticalGradient(
                                colors = listOf(
                                    Color.Transparent,
                                    Color.Transparent,
                                    Color.Black.copy(alpha = 0.85f)
                                )
                            )
                        )
                )
                // 视频右上角：圆形 play 图标
                if (typeBadgeLabel.isNullOrBlank()) {
                    // Shown only when no typeBadgeLabel is given, because the shared type badge is
                    // drawn in the same TopEnd corner and would cover this circle.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp)
                            .size(22.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.60f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Filled.PlayArrow,
                            contentDescription = null,
                            tint = accentVideo,
                            modifier = Modifier.size(14.dp)
                        )
                    }
                }
                // 左上角：时长徽章
                durationSeconds.value?.let { sec ->
                    val text = formatMediaDuration(sec)
                    // An empty formatted string draws no badge, so an empty dark pill never
                    // appears.
                    if (text.isNotEmpty()) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .padding(6.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(Color.Black.copy(alpha = 0.72f))
                                .padding(horizontal = 5.dp, vertical = 2.dp)
                                .testTag("media_thumb_duration_${item.id}"),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = text,
                                color = goldLight,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1
                            )
                        }
                    }
                }
                // 底部左侧：文件名
                Text(
                    text = item.name,
                    color = textPrimary,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(horizontal = 8.dp, vertical = 6.dp)
                )
            }

            MediaType.IMAGE -> {
                // 仅当允许展示缓存缩略图时才加载，否则纯色占位。
                if (allowsCachedThumbnail) {
                    // Memory and disk use the same key, built only from the prefix, the item id
                    // and the size: for an id of abc it is img_thumb_abc_360. Neither the URL nor
                    // the token is part of the key, so a cached entry is still found after either
                    // of them changes.
                    val imageRequest = ImageRequest.Builder(context)
                        .data(thumbUrl)
                        .apply {
                            // The header is added only for a non-blank token, so with no token the
                            // request goes out unauthenticated rather than with an empty Bearer
                            // value.
                            if (!accessToken.isNullOrBlank()) {
                                addHeader("Authorization", "Bearer $accessToken")
                            }
                        }
                        .crossfade(true)
                        .networkCachePolicy(
                            if (canFetchNew) CachePolicy.ENABLED
                            else CachePolicy.DISABLED
                        )
                        .size(IMG_THUMB_SIZE, IMG_THUMB_SIZE)
                        .memoryCacheKey(IMG_THUMB_CACHE_KEY_PREFIX + item.id + "_${IMG_THUMB_SIZE}")
                        .diskCacheKey(IMG_THUMB_CACHE_KEY_PREFIX + item.id + "_${IMG_THUMB_SIZE}")
                        .build()
                    // With networkCachePolicy DISABLED, Coil does not read from the network. So
                    // when canFetchNew is false, only a thumbnail already in the memory or disk
                    // cache under this key can appear. Otherwise the request fails and the card
                    // background shows through.
                    AsyncImage(
                        model = imageRequest,
                        contentDescription = item.name,
                        imageLoader = thumbnailManager.imageLoader,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    // 不展示缩略图时用纯色占位。
                    Box(Modifier.fillMaxSize().background(Color(0xFF16161E)))
                }
                // 底部文件名（带渐变遮罩）
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .background(
                            brush = Brush.verticalGradient(
                                colors = listOf(
                                    Color.Transparent,
                                    Color.Black.copy(alpha = 0.75f)
                                )
                            )
                        )
                        .padding(horizontal = 6.dp, vertical = 4.dp)
                ) {
                    Text(
                        text = item.name,
                        color = textPrimary,
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            MediaType.GIF -> {
                // 显示模式不允许展示缩略图时改用占位。
                if (allowsCachedThumbnail) {
                    // Same shape as the IMAGE request: the header is sent only with a non-blank
                    // token, network use is tied to canFetchNew, and the keys are built from the
                    // GIF prefix and size, for an id of abc gif_thumb_abc_360.
                    val gifRequest = ImageRequest.Builder(context)
                        .data(thumbUrl)
                        .apply {
                            if (!accessToken.isNullOrBlank()) {
                                addHeader("Authorization", "Bearer $accessToken")
                            }
                        }
                        // 固定尺寸 360×360（与 IMAGE 统一）。
                        .crossfade(true)
                        .networkCachePolicy(
                            if (canFetchNew) CachePolicy.ENABLED
                            else CachePolicy.DISABLED
                        )
                        .size(GIF_THUMB_SIZE, GIF_THUMB_SIZE)
                        .memoryCacheKey(GIF_THUMB_CACHE_KEY_PREFIX + item.id + "_${GIF_THUMB_SIZE}")
                        .diskCacheKey(GIF_THUMB_CACHE_KEY_PREFIX + item.id + "_${GIF_THUMB_SIZE}")
                        .build()
                    // Whether the GIF animates or shows a single frame depends on the decoders
                    // registered in the manager's imageLoader, not on this request.
                    AsyncImage(
                        model = gifRequest,
                        contentDescription = item.name,
                        imageLoader = thumbnailManager.imageLoader,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    Box(Modifier.fillMaxSize().background(Color(0xFF16161E)))
                }
                // 右上角 GIF 标识
                if (typeBadgeLabel.isNullOrBlank()) {
                    // Hidden when a typeBadgeLabel is given, for the same shared-corner reason as
                    // the video play icon.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(accentGif.copy(alpha = 0.85f))
                            .padding(horizontal = 4.dp, vertical = 1.dp)
                    ) {
                        Text("GIF", color = Color.Black, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // Same bottom name strip as IMAGE: the gradient covers only the text row, unlike
                // the full-card gradient of the video branch.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .background(
                            brush = Brush.verticalGradient(
                                colors = listOf(
                                    Color.Transparent,
                                    Color.Black.copy(alpha = 0.75f)
                                )
                            )
                        )
                        .padding(horizontal = 6.dp, vertical = 4.dp)
                ) {
                    Text(
                        text = item.name,
                        color = textPrimary,
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            MediaType.TEXT -> {
                // SpaceBetween with three children pins the spacer to the top and the name block
                // to the bottom, and leaves the icon centred in the space between them.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(cardSurfaceElevated)
                        .padding(10.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Icon(
                        imageVector = Icons.Filled.AutoStories,
                        contentDescription = "文档",
                        tint = accentNovel,
                        modifier = Modifier.size(36.dp)
                    )
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Two lines are allowed here, against one line in the other branches,
                        // before the name is cut with an ellipsis.
                        Text(
                            text = item.name,
                            color = textPrimary,
                            fontSize = 11.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            fontWeight = FontWeight.Medium
                        )
                        // A blank formattedSize draws no second line, so the name alone forms the
                        // bottom block of the column.
                        if (item.formattedSize.isNotBlank()) {
                            Text(
                                text = item.formattedSize,
                                color = textSecondary,
                                fontSize = 9.sp
                            )
                        }
                    }
                }
            }
        }

        // 右上角类型角标。
        if (!typeBadgeLabel.isNullOrBlank()) {
            // Drawn after the type branch, so it sits above the thumbnail and gradients. The VIDEO
            // play icon and the GIF mark are skipped whenever this badge is shown, so the TopEnd
            // corner holds only one element.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(goldPrimary.copy(alpha = 0.92f))
                    .padding(horizontal = 5.dp, vertical = 1.dp)
                    .testTag("media_thumb_type_badge_${item.id}"),
                contentAlignment = Alignment.Center
            ) {
                // typeBadgeLabel is a non-null String here because isNullOrBlank returning false
                // smart-casts it to non-null.
                Text(
                    text = typeBadgeLabel,
                    color = Color(0xFF1E1400),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
        }

        // 右下角：轻量标签徽章，null 或空白时不显示。
        if (!bottomRightLabel.isNullOrBlank()) {
            // Drawn after the type content, so in the IMAGE and GIF branches it sits on top of the
            // full-width name strip at the bottom edge.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(6.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color.Black.copy(alpha = 0.72f))
                    .padding(horizontal = 5.dp, vertical = 2.dp)
                    .testTag("media_thumb_badge_${item.id}"),
                contentAlignment = Alignment.Center
            ) {
                // The same smart cast as the type badge makes bottomRightLabel a non-null String
                // here.
                Text(
                    text = bottomRightLabel,
                    color = goldLight,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1
                )
            }
        }

        // ----- 「已失效」覆盖 -----
        // 视觉：整体加半透明黑罩 + 中央「已失效」角标。
        // 点击保留（onClick 不变）。
        if (isMissing) {
            // This veil comes after both badges, so they are darkened along with the thumbnail,
            // while the selection layer that follows is drawn undimmed.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.45f))
            )
            // In selection mode, the selection circle is drawn later at the same centre, so it
            // paints over this label.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFF3A3A3A).copy(alpha = 0.95f))
                    .border(
                        width = 0.8.dp,
                        color = Color(0xFF8A8A8A),
                        shape = RoundedCornerShape(4.dp)
                    )
                    .padding(horizontal = 6.dp, vertical = 2.dp)
                    .testTag("media_thumb_missing_${item.id}"),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "已失效",
                    color = Color(0xFFD0D0D0),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1
                )
            }
        }

        // ----- 选择层（仅选择模式启用）-----
        // 圆形勾选框：未选中为半透明黑底白边、已选中为金色实心带勾；
        // 已选中时整体叠一层金色半透明遮罩（alpha 0.18f），未选中时不加遮罩。
        if (selectionMode) {
            // 选中遮罩（金色 alpha）
            if (isSelected) {
                // The tint is drawn before the circle, so the circle keeps its full colour on top
                // of it.
                Box(Modifier.fillMaxSize().background(goldPrimary.copy(alpha = 0.18f)))
            }
            // When selected, fill and border share goldPrimary, so the ring merges into the fill
            // around the 19.dp check. When not selected, the white ring outlines a dark 28.dp
            // disc.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(SELECTION_BOX_SIZE)
                    .clip(CircleShape)
                    .background(if (isSelected) goldPrimary else Color.Black.copy(alpha = 0.55f))
                    .border(
                        width = 1.5.dp,
                        color = if (isSelected) goldPrimary else Color.White.copy(alpha = 0.85f),
                        shape = CircleShape
                    )
                    .testTag("media_select_box_${item.id}"),
                contentAlignment = Alignment.Center
            ) {
                // An unselected circle holds no icon, so the selected state is the only one with a
                // content description.
                if (isSelected) {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = "已选中",
                        tint = Color(0xFF1E1400),
                        modifier = Modifier.size(19.dp)
                    )
                }
            }
        }
    }
}

/**
 * Used both as the decode size and as the key suffix, so changing it changes every image key, and
 * thumbnails cached under the old size are no longer found.
 */
private const val IMG_THUMB_SIZE = 360
/**
 * A separate constant from IMAGE_THUMB_SIZE, so GIF decode size and GIF keys can change without
 * touching image cache entries.
 */
private const val GIF_THUMB_SIZE = 360
/**
 * The two prefixes differ, so an image and a GIF with the same id never share a memory or disk
 * cache key.
 */
private const val IMG_THUMB_CACHE_KEY_PREFIX = "img_thumb_"
private const val GIF_THUMB_CACHE_KEY_PREFIX = "gif_thumb_"
