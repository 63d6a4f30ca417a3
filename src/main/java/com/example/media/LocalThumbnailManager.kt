/*
 * Keeps a disk cache of JPEG thumbnails for remote videos, plus a side file with each video's
 * duration in seconds, and provides a shared Coil ImageLoader with its own disk and memory caches.
 * A thumbnail is made by opening the URL with MediaMetadataRetriever, sending the stored bearer
 * token, grabbing an early frame, scaling it and writing it under a sanitized name. At most five
 * retrievals run at once, each capped at 15 seconds. A byte counter, guarded by one lock and
 * measured from disk on first use, decides when the oldest files are deleted.
 */
package com.example.media

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Log
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.example.data.local.PrefManager
import com.example.data.remote.ApiClient
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class LocalThumbnailManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "LocalThumbnailManager"
        private const val COIL_CACHE_DIR_NAME = "coil_thumbnails_lru"
        private const val VIDEO_THUMB_DIR_NAME = "thumbs_video"
        private const val LEGACY_VIDEO_THUMB_DIR_NAME = "video_thumbs"
        private const val COIL_CACHE_SIZE_BYTES = 1024L * 1024L * 1024L // 1GB (上限，不是常驻占用)
        private const val MEMORY_CACHE_PERCENT = 0.4 // 40% of available app memory

        // Limit concurrent video extraction tasks
        private const val EXTRACT_CONCURRENCY = 5
        // 每条视频提帧最长等待时间：超时即放弃且不缓存。
        private const val EXTRACT_TIMEOUT_MS = 15_000L

        /**
         * 视频本地缩略图磁盘缓存上限。
         * 与 Coil 的图片磁盘缓存上限（COIL_CACHE_SIZE_BYTES = 1GB）相互独立，互不挤占。
         * 触达上限时按文件 mtime 由旧到新淘汰到 TARGET_TRIM_SIZE_BYTES。
         */
        private const val MAX_CACHE_SIZE_BYTES = 1024L * 1024L * 1024L // 1GB
        private const val TARGET_TRIM_SIZE_BYTES = 768L * 1024L * 1024L // 淘汰后目标大小 75%

        // 主动淘汰检查：每成功写入这些条数后检查一次是否需要淘汰
        private const val TRIM_CHECK_INTERVAL = 200

        // 缓存目录大小的增量状态：-1 表示尚未基于真实 listFiles() 初始化
        private const val UNINITIALIZED_SIZE = -1L

        // 视频时长（秒）旁路缓存：video_thumb_<mediaId>.dur，纯文本 ASCII 整数
        private const val DURATION_FILE_SUFFIX = "dur"
        // 哨兵值：表示已读取过磁盘但没有有效时长，同一进程内不再反复读磁盘
        private const val NO_DURATION = -1L

        @Volatile
        private var instance: LocalThumbnailManager? = null

        /**
         * Double-checked locking: the second null check inside synchronized stops two racing
         * callers from each building a manager. Only the application context is stored, so the
         * singleton does not keep an Activity alive.
         */
        fun getInstance(context: Context): LocalThumbnailManager {
            return instance ?: synchronized(this) {
                instance ?: LocalThumbnailManager(context.applicationContext).also { instance = it }
            }
        }
    }

    private val prefManager = PrefManager(context)

    /**
     * Created eagerly at construction. It holds thumbnails, .dur files and short-lived tmp_ files,
     * and all of them count toward the trim limit.
     */
    private val videoThumbDir = File(context.filesDir, VIDEO_THUMB_DIR_NAME).apply { if (!exists()) mkdirs() }

    // Build Coil ImageLoader with 1GB disk LRU cache
    val imageLoader: ImageLoader by lazy {
        // Built on first access. thumbnailCacheSizeBytes and clearThumbnailCache touch it, so they
        // build it if nothing else has. Its disk cache lives in its own directory, separate from
        // videoThumbDir.
        ImageLoader.Builder(context)
            .okHttpClient { ApiClient.getInstance(context).mediaOkHttpClient }
            .diskCache {
                DiskCache.Builder()
                    .directory(File(context.filesDir, COIL_CACHE_DIR_NAME))
                    .maxSizeBytes(COIL_CACHE_SIZE_BYTES)
                    .build()
            }
            .memoryCache {
                MemoryCache.Builder(context)
                    .maxSizePercent(MEMORY_CACHE_PERCENT)
                    .build()
            }
            // Ignore HTTP cache headers returned by server
            .respectCacheHeaders(false)
            .build()
    }

    /**
     * Extraction and duration backfill share these five permits, so at most five retrievers hold a
     * stream open at once. A sixth caller suspends until a permit frees up.
     */
    private val extractSemaphore = Semaphore(EXTRACT_CONCURRENCY)

    // ── 当前视频缩略图磁盘总大小的内存增量追踪 ──────────────────────────
    // -1 表示尚未基于真实 listFiles() 初始化；首次 trimCacheIfNeeded() 会校正为真实值。
    // 用内存增量替代每写入一条都 listFiles()（O(n)）。
    @Volatile
    private var cachedSizeBytes: Long = UNINITIALIZED_SIZE
    private val trimLock = Any()
    @Volatile
    private var generationsSinceTrimCheck = 0

    /**
     * Increments are dropped while the counter is uninitialized, because the next
     * trimCacheIfNeeded measures the whole directory anyway.
     */
    private fun onThumbFileAdded(bytes: Long) {
        synchronized(trimLock) {
            if (cachedSizeBytes != UNINITIALIZED_SIZE) {
                cachedSizeBytes += bytes
            }
        }
    }

    /**
     * Clamped at zero, so the counter never goes negative even if more bytes are removed than were
     * recorded.
     */
    private fun onThumbFileRemoved(bytes: Long) {
        synchronized(trimLock) {
            if (cachedSizeBytes != UNINITIALIZED_SIZE) {
                cachedSizeBytes = (cachedSizeBytes - bytes).coerceAtLeast(0L)
            }
        }
    }

    /**
     * Makes the next trim check re-measure from disk and restarts the 200-write interval.
     */
    private fun invalidateSizeCounter() {
        synchronized(trimLock) {
            cachedSizeBytes = UNINITIALIZED_SIZE
            generationsSinceTrimCheck = 0
        }
    }

    /**
     * 视频时长（秒）内存缓存：key=mediaId，value=秒数或 [NO_DURATION]。
     * 命中后省去磁盘 IO。
     */
    private val durationMemoryCache = ConcurrentHashMap<String, Long>()

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below videoThumbDir,
     * trimLock and the counters that migration uses.
     */
    init {
        migrateLegacyVideoThumbs()
    }

    /**
     * A zero-length file counts as missing. The load and warm-up paths use the same test.
     */
    fun isThumbnailCached(mediaId: String): Boolean {
        val f = getCacheFile(mediaId)
        return f.exists() && f.length() > 0L
    }

    fun getCachedThumbnailFile(mediaId: String): File? {
        val f = getCacheFile(mediaId)
        return if (f.exists() && f.length() > 0L) f else null
    }

    /**
     * 获取缓存的视频时长（秒）；命中/缺失都会写入/读取 [durationMemoryCache]。
     * - 命中磁盘 → 返回秒数；磁盘缺失 / 损坏 → null
     */
    suspend fun getVideoDurationSeconds(mediaId: String): Long? = withContext(Dispatchers.IO) {
        val cached = durationMemoryCache[mediaId]
        // A remembered NO_DURATION maps to null, so a known miss costs no disk read.
        if (cached != null) return@withContext if (cached == NO_DURATION) null else cached

        val file = getDurationFile(mediaId)
        // Any read or parse failure becomes null. For example, " 125\n" trims to 125, while "abc"
        // yields null.
        val seconds = runCatching {
            if (file.exists() && file.length() > 0L) {
                file.readText().trim().toLongOrNull()
            } else {
                null
            }
        }.getOrNull()

        // Zero, negative and unreadable values all store NO_DURATION. It stays until
        // writeDurationCache overwrites it or the cache is cleared.
        if (seconds != null && seconds > 0L) {
            durationMemoryCache[mediaId] = seconds
        } else {
            // 失败时把 NO_DURATION 写入内存：同一进程内不再反复访问磁盘
            durationMemoryCache[mediaId] = NO_DURATION
        }
        seconds?.takeIf { it > 0L }
    }

    /** 是否已存在有效的时长缓存；先查内存缓存，再查磁盘文件，供调用方做"是否需要补录"判定 */
    fun hasDurationCache(mediaId: String): Boolean {
        val memHit = durationMemoryCache[mediaId]
        // A disk hit only shows that a non-empty file exists, not that its contents parse.
        if (memHit != null) return memHit != NO_DURATION
        val file = getDurationFile(mediaId)
        return file.exists() && file.length() > 0L
    }

    private fun getDurationFile(mediaId: String): File {
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "a/b:c" maps to video_thumb_a_b_c.dur.
        val safeId = mediaId.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        return File(videoThumbDir, "video_thumb_${safeId}.$DURATION_FILE_SUFFIX")
    }

    private fun writeDurationCache(mediaId: String, seconds: Long) {
        // A video under one second truncates to 0 s (800 ms → 0), so no .dur file is written for
        // it.
        if (seconds <= 0L) return
        // The memory cache and the size counter change only after the write succeeds. Failures are
        // swallowed.
        runCatching {
            val file = getDurationFile(mediaId)
            file.writeText(seconds.toString())
            durationMemoryCache[mediaId] = seconds
            onThumbFileAdded(file.length())
        }
    }

    private fun buildStreamHeaders(): HashMap<String, String> {
        val headers = hashMapOf<String, String>()
        // The token is read on every call, so each retrieval uses the current one. With no token,
        // the request goes out without Authorization.
        val token = prefManager.getAccessToken()
        if (!token.isNullOrBlank()) {
            headers["Authorization"] = "Bearer $token"
        }
        return headers
    }

    /**
     * 把历史版本的提帧图目录 `cacheDir/video_thumbs/` 一次性迁移到当前的 `filesDir/thumbs_video/`。
     * - 如果旧目录不存在直接返回
     * - 新目录中已存在同名文件时跳过
     */
    private fun migrateLegacyVideoThumbs() {
        // The bare return below works because runCatching is inline, so it leaves the whole method
        // when the old directory is absent.
        runCatching {
            val legacyDir = File(context.cacheDir, LEGACY_VIDEO_THUMB_DIR_NAME)
            if (!legacyDir.exists()) return
            legacyDir.listFiles()?.forEach { legacyFile ->
                if (!legacyFile.isFile) return@forEach
                val target = File(videoThumbDir, legacyFile.name)
                // A file already in the new directory wins. The legacy file with the same name
                // stays where it is, and the directory delete below only succeeds once the
                // directory is empty.
                if (!target.exists()) {
                    legacyFile.renameTo(target)
                }
            }
            // 完成后删除旧目录，并重置大小计数
            legacyDir.delete()
            // Moved files were never counted, so the counter must be re-measured.
            invalidateSizeCounter()
            Log.d(TAG, "已迁移历史视频缩略图目录到 ${videoThumbDir.absolutePath}")
        }
    }

    // ── Generate or Load Video Thumbnail ──────────────────────────
    suspend fun loadOrExtractVideoThumbnail(
        mediaId: String,
        videoUrl: String,
        allowExtraction: Boolean = true
    ): File? = withContext(Dispatchers.IO) {
        val cacheFile = getCacheFile(mediaId)
        if (cacheFile.exists() && cacheFile.length() > 0L) {
            // A hit refreshes mtime, which makes the oldest-first trim behave as least recently
            // used.
            cacheFile.setLastModified(System.currentTimeMillis())
            return@withContext cacheFile
        }
        if (!allowExtraction) return@withContext null

        extractSemaphore.withPermit {
            // Checked again after taking a permit, because another caller for the same id may have
            // written the file while this one waited.
            if (cacheFile.exists() && cacheFile.length() > 0L) {
                cacheFile.setLastModified(System.currentTimeMillis())
                return@withPermit cacheFile
            }

            val retriever = MediaMetadataRetriever()
            try {
                // 超时抛 TimeoutCancellationException，由下方 catch 处理；retriever 在 finally 中释放
                val headers = buildStreamHeaders()
                // runInterruptible lets withTimeout interrupt the blocking retriever calls after
                // 15 s. The sync frame closest to time 0 is tried first, and plain
                // getFrameAtTime() is the fallback.
                val (rawBitmap, durationMs) = withTimeout(EXTRACT_TIMEOUT_MS) { runInterruptible {
                    retriever.setDataSource(videoUrl, headers)
                    val bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                        ?: retriever.getFrameAtTime()
                    val dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toLongOrNull()
                    bitmap to dur
                } }
                if (rawBitmap == null) return@withPermit null

                val scaledBitmap = scaleBitmap(rawBitmap, 360)
                // The JPEG is written to a tmp_ file and renamed into place, so the final name
                // never holds a half-written image.
                val tmp = File(videoThumbDir, "tmp_${System.currentTimeMillis()}_${cacheFile.name}")
                
                tmp.outputStream().use { out ->
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                }
                // scaleBitmap returns its input when no scaling is needed. The scaled bitmap is
                // therefore recycled only when it is a separate object.
                if (scaledBitmap != rawBitmap) scaledBitmap.recycle()
                rawBitmap.recycle()

                tmp.renameTo(cacheFile)
                cacheFile.setLastModified(System.currentTimeMillis())
                if (durationMs != null && durationMs > 0L) {
                    // Truncates to whole seconds, e.g. 125400 ms → 125 s.
                    writeDurationCache(mediaId, durationMs / 1000L)
                }

                // 主动维护缓存总大小：累加已写文件大小；每隔 TRIM_CHECK_INTERVAL 次累计写入才检查一次是否需要淘汰
                onThumbFileAdded(cacheFile.length())
                // Counting and resetting under the lock stops two concurrent writes from both
                // triggering, or both missing, the 200th check.
                val shouldTrim = synchronized(trimLock) {
                    generationsSinceTrimCheck += 1
                    if (generationsSinceTrimCheck >= TRIM_CHECK_INTERVAL) {
                        generationsSinceTrimCheck = 0
                        true
                    } else {
                        false
                    }
                }
                if (shouldTrim) trimCacheIfNeeded()

                cacheFile
            } catch (e: TimeoutCancellationException) {
                // This catch must come before the CancellationException one.
                // TimeoutCancellationException is a subclass, and would otherwise be rethrown
                // instead of becoming null.
                Log.w(TAG, "提帧超时（${EXTRACT_TIMEOUT_MS}ms），跳过 $mediaId")
                null
            } catch (e: CancellationException) {
                // Real cancellation of the caller must propagate, not be swallowed by the
                // Throwable catch below.
                throw e
            } catch (e: Throwable) {
                Log.w(TAG, "Failed extracting thumbnail for $mediaId: ${e.message}")
                null
            } finally {
                // Release runs on every path, including timeout and cancellation, and any failure
                // in it is ignored.
                runCatching { retriever.release() }
            }
        }
    }

    /**
     * 已有本地缩略图的条目专用：只解析视频元数据抓 [MediaMetadataRetriever.METADATA_KEY_DURATION]，
     * 不做帧抽取 / 解码 / 压缩写盘，比 [loadOrExtractVideoThumbnail] 便宜。
     * 抓取成功后写入 `.dur` 旁路文件并更新 [durationMemoryCache]。
     */
    suspend fun backfillVideoDuration(mediaId: String, videoUrl: String): Boolean = withContext(Dispatchers.IO) {
        if (hasDurationCache(mediaId)) return@withContext false
        extractSemaphore.withPermit {
            if (hasDurationCache(mediaId)) return@withPermit false
            val retriever = MediaMetadataRetriever()
            try {
                val headers = buildStreamHeaders()
                val durationMs = withTimeout(EXTRACT_TIMEOUT_MS) { runInterruptible {
                    retriever.setDataSource(videoUrl, headers)
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toLongOrNull()
                } }
                // A missing, unparsable or non-positive duration reports false and stores nothing.
                if (durationMs == null || durationMs <= 0L) return@withPermit false
                writeDurationCache(mediaId, durationMs / 1000L)
                true
            } catch (e: TimeoutCancellationException) {
                Log.w(TAG, "补录时长超时（${EXTRACT_TIMEOUT_MS}ms），跳过 $mediaId")
                false
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.w(TAG, "Failed backfilling duration for $mediaId: ${e.message}")
                false
            } finally {
                runCatching { retriever.release() }
            }
        }
    }

    /**
     * Bulk warm up video thumbnails for newly fetched items.
     * - [shouldContinue] 为 false 时停止处理剩余条目（取消循环）
     * - [awaitResume] 在每条处理前挂起，用于实现"静默式"暂停：挂起直到外部把暂停标志清除
     * - [onProgress] 报告 (已处理条目数, 已新提取成功数, 总条目数, 新补录时长数)，用于 UI 进度展示
     * - [backfillDurations] 为 true 时，所有已有缓存但没有 `.dur` 的条目会额外跑一次轻量时长补录
     * 返回值：新提取出缩略图文件的条目数。
     */
    suspend fun warmUpVideoThumbnails(
        items: List<Pair<String, String>>,
        onProgress: suspend (Int, Int, Int, Int) -> Unit = { _, _, _, _ -> },
        shouldContinue: suspend () -> Boolean = { true },
        awaitResume: suspend () -> Unit = {},
        backfillDurations: Boolean = false
    ): Int = withContext(Dispatchers.IO) {
        var completed = 0
        var extracted = 0
        var backfilled = 0

        for ((mediaId, videoUrl) in items) {
            // shouldContinue is checked both before and after awaitResume, so a stop requested
            // while paused ends the loop without processing another item.
            if (!shouldContinue()) break
            awaitResume()
            if (!shouldContinue()) break

            val cacheFile = getCacheFile(mediaId)
            // An item that already has a thumbnail is never extracted again. It is only backfilled
            // when asked, and only if no duration is known.
            val hasVideoCache = cacheFile.exists() && cacheFile.length() > 0L
            if (!hasVideoCache) {
                val result = loadOrExtractVideoThumbnail(mediaId, videoUrl, allowExtraction = true)
                if (result != null) extracted++
            } else if (backfillDurations && !hasDurationCache(mediaId)) {
                // 视频缩略图已在磁盘上，只需要再读一次 metadata 抓时长
                val ok = backfillVideoDuration(mediaId, videoUrl)
                if (ok) backfilled++
            }
            // Every item reached counts, whether it was extracted, backfilled, skipped or failed,
            // so progress reaches items.size unless the loop stops early.
            completed++
            onProgress(completed, extracted, items.size, backfilled)
        }

        if (extracted > 0) {
            // One final check after any new extraction, regardless of the 200-write interval.
            trimCacheIfNeeded()
        }
        extracted
    }

    // ── Helpers ──────────────────────────────────────────────────

    private fun getCacheFile(mediaId: String): File {
        val safeId = mediaId.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        // Uses the same sanitizing as getDurationFile, so a thumbnail and its .dur file share the
        // video_thumb_<id> stem.
        return File(videoThumbDir, "video_thumb_${safeId}.jpg")
    }

    private fun scaleBitmap(src: Bitmap, maxDimension: Int): Bitmap {
        val width = src.width
        val height = src.height
        // Images already within the bound are returned as is.
        if (width <= maxDimension && height <= maxDimension) return src

        // A ratio above 1 pins the width. For example, 1920x1080 gives a ratio of 1.78 and a
        // height of 360 / 1.78 = 202, so the result is 360x202.
        val ratio = width.toFloat() / height.toFloat()
        return if (ratio > 1.0f) {
            // Landscape
            val targetWidth = maxDimension
            val targetHeight = (maxDimension / ratio).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(src, targetWidth, targetHeight, true)
        } else {
            // Portrait
            val targetHeight = maxDimension
            // Square and portrait frames pin the height instead: 1080x1920 becomes 202x360, and
            // 1000x1000 becomes 360x360. coerceAtLeast(1) keeps an extreme ratio from producing a
            // zero side.
            val targetWidth = (maxDimension * ratio).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(src, targetWidth, targetHeight, true)
        }
    }

    /**
     * 当视频缩略图占用磁盘超过 [MAX_CACHE_SIZE_BYTES] 时按 mtime 由旧到新淘汰文件直到打到 [TARGET_TRIM_SIZE_BYTES]。
     * 淘汰后会同步调整 `cachedSizeBytes`：优先使用内存增量快路径，首次由真实 listFiles() 校正。
     */
    private fun trimCacheIfNeeded() {
        // The first call measures the directory. Later calls trust the counter kept by the add and
        // remove hooks.
        val currentSize = synchronized(trimLock) {
            if (cachedSizeBytes == UNINITIALIZED_SIZE) {
                cachedSizeBytes = videoThumbDir.listFiles()?.sumOf { it.length() } ?: 0L
            }
            cachedSizeBytes
        }
        if (currentSize <= MAX_CACHE_SIZE_BYTES) return

        val files = videoThumbDir.listFiles() ?: return
        // The counter only triggers this step; the real listing decides. If the listed total is
        // within the limit, it just corrects the counter.
        var totalSize = files.sumOf { it.length() }
        if (totalSize <= MAX_CACHE_SIZE_BYTES) {
            synchronized(trimLock) { cachedSizeBytes = totalSize }
            return
        }

        // Files go oldest mtime first, and every file in the directory is a candidate, .dur and
        // tmp_ files included.
        val sorted = files.sortedBy { it.lastModified() }
        for (f in sorted) {
            val len = f.length()
            if (f.delete()) {
                totalSize -= len
                onThumbFileRemoved(len)
            }
            // Deletion goes down to 768 MB rather than just under 1 GB. At 1.1 GB, for example,
            // roughly 330 MB of the oldest files are removed.
            if (totalSize <= TARGET_TRIM_SIZE_BYTES) break
        }
        Log.d(TAG, "Trimmed video thumbnail disk cache to ${totalSize / 1048576} MB")
        // The measured total replaces the counter, discarding any drift from the per-file hooks.
        synchronized(trimLock) { cachedSizeBytes = totalSize }
    }

    /** Returns the combined on-disk size (bytes) of all locally cached video thumbnails + Coil image disk cache. */
    fun thumbnailCacheSizeBytes(): Long {
        return runCatching {
            // Counts files in subdirectories too. Each half has its own runCatching, so a failure
            // counts only that half as 0.
            videoThumbDir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        }.getOrDefault(0L) +
        runCatching {
            imageLoader.diskCache?.size ?: 0L
        }.getOrDefault(0L)
    }

    /** Clears all cached video thumbnails and Coil image caches; returns the cache size measured before clearing. */
    fun clearThumbnailCache(): Long {
        val sizeBefore = thumbnailCacheSizeBytes()
        runCatching { imageLoader.diskCache?.clear() }
        runCatching { imageLoader.memoryCache?.clear() }
        // Each clear is best effort, and one failing does not stop the rest.
        runCatching { videoThumbDir.listFiles()?.forEach { it.deleteRecursively() } }
        // 同时清空时长内存缓存
        durationMemoryCache.clear()
        // 清空后重置大小计数并复位触发计数
        synchronized(trimLock) {
            // The directory was just emptied, so the counter restarts at a known 0 instead of
            // forcing a re-measure.
            cachedSizeBytes = 0L
            generationsSinceTrimCheck = 0
        }
        return sizeBefore
    }
}
