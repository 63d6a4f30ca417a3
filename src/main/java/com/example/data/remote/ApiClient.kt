/*
 * Builds one shared OkHttp stack and a Retrofit service for the whole app. Every request passes
 * authHeaders, then criticalPathMonitor; a 401 reply then goes to the authenticator. The service
 * is created on first use of apiService and cached against the base URL it was built for, so
 * callers should read apiService for each request rather than keep it.
 */
package com.example.data.remote

import android.content.Context
import com.example.data.NetworkErrorMonitor
import com.example.data.local.PrefManager
import com.squareup.moshi.Moshi
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * 全局网络客户端：
 * - Retrofit 指向 PrefManager 中保存的服务器地址，地址变化后重建；
 * - 每个请求带 Bearer 令牌和设备信息头，401 交给 [TokenAuthenticator] 刷新重试；
 * - 关键请求（列表/随机/搜索）的成败上报 [NetworkErrorMonitor]；
 * - [mediaOkHttpClient] 供视频流、图片、下载使用（同样带令牌，读超时更长）。
 */
class ApiClient private constructor(context: Context) {

    companion object {
        @Volatile
        private var instance: ApiClient? = null

        /**
         * Volatile plus the second null check inside synchronized means only one client is built,
         * even when threads race on first use.
         */
        fun getInstance(context: Context): ApiClient =
            instance ?: synchronized(this) {
                instance ?: ApiClient(context.applicationContext).also { instance = it }
            }
    }

    private val appContext = context.applicationContext
    /**
     * Token and address are read from preferences on each request, so values saved through any
     * PrefManager are picked up at once.
     */
    private val prefManager = PrefManager(appContext)
    private val moshi: Moshi = Moshi.Builder().build()

    /**
     * Device names are set up once, before any request can reach buildHeaders.
     */
    init {
        DeviceInfoUtils.initDeviceNames(appContext)
    }

    private val authHeaders = Interceptor { chain ->
        // 设备名称可由用户改成中文，OkHttp 的 header() 遇到非 ASCII 会抛异常，故用 addUnsafeNonAscii
        val headers = chain.request().headers.newBuilder()
        // removeAll first, so each device header carries only one value even if the caller already
        // set it.
        DeviceInfoUtils.buildHeaders(appContext).forEach { (name, value) -> headers.removeAll(name).addUnsafeNonAscii(name, value) }
        val builder = chain.request().newBuilder().headers(headers.build())
        val token = prefManager.getAccessToken()
        // A caller-supplied Authorization header is kept, and with no saved token the request goes
        // out without one.
        if (!token.isNullOrBlank() && chain.request().header("Authorization") == null) {
            builder.header("Authorization", "Bearer $token")
        }
        chain.proceed(builder.build())
    }

    private val criticalPathMonitor = Interceptor { chain ->
        val path = chain.request().url.encodedPath
        val critical = NetworkErrorMonitor.isCriticalPath(path)
        val response = try {
            chain.proceed(chain.request())
        } catch (e: IOException) {
            // IO failures on critical paths are recorded, then rethrown so the caller still sees
            // them.
            if (critical) NetworkErrorMonitor.recordFailure(path)
            throw e
        }
        if (critical) {
            // Only 5xx counts as a failure; 4xx replies count as success because the server
            // answered. As an application interceptor, this sees the response after any
            // authenticator retry.
            if (response.code >= 500) NetworkErrorMonitor.recordFailure(path) else NetworkErrorMonitor.recordSuccess()
        }
        response
    }

    /**
     * The order of interceptors matters: authHeaders runs first, so the monitor and the network
     * see the request with its headers.
     */
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(authHeaders)
        .addInterceptor(criticalPathMonitor)
        .authenticator(TokenAuthenticator(prefManager, moshi))
        .build()

    /**
     * newBuilder shares the connection pool, interceptors and authenticator; only the read timeout
     * changes, to 60 s.
     */
    val mediaOkHttpClient: OkHttpClient = okHttpClient.newBuilder()
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * builtForBaseUrl and service are read and written only under synchronized(this) in
     * apiService.
     */
    private var builtForBaseUrl: String? = null
    private var service: ApiService? = null

    val apiService: ApiService
        get() = synchronized(this) {
            // A trailing slash is added because Retrofit rejects a base URL whose path does not
            // end in /.
            val base = prefManager.getBaseUrl().trim().let { if (it.endsWith("/")) it else "$it/" }
            // The cached service is reused only for the same normalized address; a blank or
            // invalid address falls back to localhost, so building never fails and calls fail on
            // the network instead.
            service?.takeIf { base == builtForBaseUrl } ?: Retrofit.Builder()
                .baseUrl(base.toHttpUrlOrNull() ?: "http://localhost/".toHttpUrlOrNull()!!)
                .client(okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
                .create(ApiService::class.java)
                .also { service = it; builtForBaseUrl = base }
        }

    /**
     * Goes through apiService, so it always uses the current base URL.
     */
    suspend fun getNasStatus(): Response<NasStatusResponse> = apiService.getNasStatus()
}
