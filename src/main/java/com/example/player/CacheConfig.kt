/*
 * Keeps one process-wide SimpleCache for video data and builds the DataSource chain that players
 * read through: cache first, then a resolver that adds headers, then plain HTTP. The cache is
 * created lazily by the synchronized cache(), which every public method goes through, so playback,
 * clearing and size queries all share the same instance.
 */
package com.example.player

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import com.example.data.NetworkSpeedMonitor
import com.example.data.local.PrefManager
import java.io.File

/**
 * 视频播放缓存：播放器经 [createCacheDataSourceFactory] 读流，边播边写入本地 LRU 缓存；
 * 每次打开流时带上当前的 Bearer 令牌，下载字节计入 [NetworkSpeedMonitor]。
 */
object CacheConfig {
    private const val CACHE_DIR = "video_cache"
    /**
     * 512 × 1024 × 1024 = 536,870,912 bytes; past that, the LRU evictor drops the least recently
     * used data.
     */
    private const val MAX_CACHE_BYTES = 512L * 1024 * 1024

    private var cache: SimpleCache? = null
    private var cacheDir: File? = null

    /**
     * Synchronized because SimpleCache allows only one instance per folder, and the shared fields
     * are read and replaced together under this lock.
     */
    @Synchronized
    private fun cache(context: Context): SimpleCache {
        val dir = File(context.applicationContext.cacheDir, CACHE_DIR)
        // The instance is reused while the directory is unchanged; otherwise the old one is
        // released before a new one claims the folder.
        cache?.takeIf { dir == cacheDir }?.let { return it }
        cache?.release()
        return SimpleCache(dir, LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES), StandaloneDatabaseProvider(context.applicationContext))
            .also { cache = it; cacheDir = dir }
    }

    fun createCacheDataSourceFactory(context: Context): DataSource.Factory {
        val prefManager = PrefManager(context)
        val httpFactory = DefaultHttpDataSource.Factory()
            .setTransferListener(object : TransferListener {
                override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
                override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
                // Only bytes fetched over HTTP are counted; reads served from the cache never
                // reach this source.
                override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
                    NetworkSpeedMonitor.addBytes(bytesTransferred.toLong())
                }
                override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
            })
        // 令牌在每次打开时读取，刷新后的令牌无需重建播放器
        val authFactory = ResolvingDataSource.Factory(httpFactory) { dataSpec ->
            val token = prefManager.getAccessToken()
            // A null or blank token leaves the request without an Authorization header.
            if (token.isNullOrBlank()) dataSpec else dataSpec.withAdditionalHeaders(mapOf("Authorization" to "Bearer $token"))
        }
        // Every factory built here writes into the same shared cache instance.
        return CacheDataSource.Factory()
            .setCache(cache(context))
            .setUpstreamDataSourceFactory(authFactory)
    }

    /** 清空播放缓存 */
    fun clearCache(context: Context) {
        val c = cache(context)
        // toList snapshots the keys first, then each resource is removed in turn.
        c.keys.toList().forEach { c.removeResource(it) }
    }

    /** 播放缓存占用的字节数 */
    fun cacheSizeBytes(context: Context): Long = cache(context).cacheSpace
}
