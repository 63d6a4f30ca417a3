/*
 * Declares the app's HTTP endpoints as Retrofit suspend methods, grouped by feature: auth, user,
 * downloads, favorites, history, media, admin logs and users, NAS power and files, and chat.
 * Retrofit builds the implementation, so each method's annotations fix the verb, path, path
 * segments, query string, headers and body. Every method returns Response, so HTTP error statuses
 * come back as values for the caller to check rather than as exceptions. A few methods decode into
 * typed models, and most hand back the raw ResponseBody for the caller to parse.
 */
package com.example.data.remote

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Without this, Kotlin would expose the Map<String, Any> body parameters to Java reflection as
 * Map<String, ? extends Object>. Suppressing wildcards lets Retrofit and its converter see a plain
 * Map<String, Object>.
 */
@JvmSuppressWildcards
interface ApiService {

    // ── Auth ──────────────────────────────────────────
    @POST("api/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @POST("api/auth/refresh")
    suspend fun refreshToken(@Body request: RefreshTokenRequest): Response<RefreshTokenResponse>

    @POST("api/user/heartbeat")
    suspend fun sendHeartbeat(): Response<ResponseBody>

    @DELETE("api/favorites")
    suspend fun clearAllFavorites(): Response<ResponseBody>

    @DELETE("api/history")
    suspend fun clearAllHistory(): Response<ResponseBody>

    // ── User ──────────────────────────────────────────
    @POST("api/user/change-password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): Response<ResponseBody>

    @GET("api/user/profile")
    suspend fun getUserProfile(): Response<UserProfileResponse>

    @POST("api/user/location")
    suspend fun uploadLocation(
        @Body body: LocationUploadRequest
    ): Response<ResponseBody>

    // ── Downloads ─────────────────────────────────────
    @GET("api/downloads")
    suspend fun getDownloads(): Response<ResponseBody>

    @POST("api/downloads")
    suspend fun addDownload(@Body request: Map<String, Any>): Response<ResponseBody>

    @DELETE("api/downloads")
    suspend fun clearAllDownloads(): Response<ResponseBody>

    // ── Favorites ─────────────────────────────────────
    @GET("api/favorites")
    suspend fun getFavorites(): Response<ResponseBody>

    @POST("api/favorites")
    suspend fun addFavorite(@Body request: Map<String, Any>): Response<ResponseBody>

    // ── History ───────────────────────────────────────
    @POST("api/history")
    suspend fun reportHistory(@Body request: Map<String, Any>): Response<ResponseBody>

    /**
     * Every parameter is nullable and defaults to null, and Retrofit drops null query values. So
     * getMediaList() with no arguments requests api/media/list with no query string, and only the
     * arguments given appear.
     */
    @GET("api/media/list")
    suspend fun getMediaList(
        @Query("path") path: String? = null,
        @Query("type") type: String? = null,
        @Query("page") page: Int? = null,
        @Query("size") size: Int? = null,
        @Query("sort") sort: String? = null,
        @Query("v") v: Int? = null
    ): Response<ResponseBody>

    /**
     * The defaults fill page and size only for Kotlin callers that omit them, so
     * searchMedia("cat") sends keyword=cat&page=1&size=20 and leaves type out unless it is set.
     */
    @GET("api/media/search")
    suspend fun searchMedia(
        @Query("keyword") keyword: String,
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20,
        @Query("type") type: String? = null
    ): Response<ResponseBody>

    @GET("api/media/index/status")
    suspend fun getIndexStatus(): Response<ResponseBody>

    /**
     * The type string becomes a path segment and is URL-encoded, so a slash inside it is sent as
     * %2F rather than as a deeper path. The fixed-path methods below reach individual log kinds,
     * including the two-segment download/action path.
     */
    @GET("api/admin/logs/{type}")
    suspend fun getAdminLogsByType(
        @Path("type") type: String,
        @Query("user_id") userId: String? = null,
        @Query("page") page: Int? = null,
        @Query("size") size: Int? = null,
        @Query("sort") sort: String? = null
    ): Response<ResponseBody>
    /**
     * Requests the same path that getAdminLogsByType builds for type "login", but takes only the
     * user filter.
     */
    @GET("api/admin/logs/login")
    suspend fun getAdminLoginLogs(
        @Query("user_id") userId: String? = null
    ): Response<ResponseBody> 
    @GET("api/admin/logs/media")
    suspend fun getAdminMediaLogs(
        @Query("user_id") userId: String? = null
    ): Response<ResponseBody> 

    @GET("api/admin/logs/download/action")
    suspend fun getAdminDownloadActionLogs(
        @Query("user_id") userId: String? = null
    ): Response<ResponseBody> 

    @GET("api/admin/logs/favorite")
    suspend fun getAdminFavoriteLogs(
        @Query("user_id") userId: String? = null
    ): Response<ResponseBody> 

    @GET("api/admin/logs/history")
    suspend fun getAdminHistoryLogs(
        @Query("user_id") userId: String? = null
    ): Response<ResponseBody> 

    @GET("api/admin/logs/search")
    suspend fun getAdminSearchLogs(
        @Query("user_id") userId: String? = null
    ): Response<ResponseBody> 

    /**
     * Besides the user filter, this takes a status, a date range and paging, and each is sent only
     * when non-null.
     */
    @GET("api/admin/logs/download")
    suspend fun getAdminDownloadLogs(
        @Query("user_id") userId: String? = null,
        @Query("status") status: String? = null,
        @Query("date_start") dateStart: String? = null,
        @Query("date_end") dateEnd: String? = null,
        @Query("page") page: Int? = null,
        @Query("size") size: Int? = null
    ): Response<ResponseBody> 

    @DELETE("api/admin/logs/{id}")
    suspend fun deleteAdminLog(
        @Path("id") logId: String,
        @Query("type") type: String
    ): Response<ResponseBody> 

    /**
     * When ids is null the query carries only type; ids is a single string, not a list.
     */
    @DELETE("api/admin/logs")
    suspend fun deleteAdminLogs(
        @Query("type") type: String,
        @Query("ids") ids: String? = null
    ): Response<ResponseBody> 
    /**
     * Decoded into MediaRandomResponse; page defaults to 1 and after_id is omitted while it is
     * null.
     */
    @GET("api/media/random")
    suspend fun getRandomMediaList(
        @Query("page") page: Int = 1,
        @Query("after_id") afterId: String? = null
    ): Response<MediaRandomResponse>

    /**
     * The launch string travels as the X-App-Launch request header, and the body is sent empty.
     */
    @POST("api/user/app-open")
    suspend fun reportAppOpen(
        @Header("X-App-Launch") launch: String
    ): Response<ResponseBody>

    /**
     * Map bodies like this one are serialized from whatever keys the caller puts in, so this
     * interface fixes no field names for them.
     */
    @POST("api/media/progress")
    suspend fun reportMediaProgress(@Body request: Map<String, Any>): Response<ResponseBody>
    @DELETE("api/history/{id}")
    suspend fun deleteHistory(@Path("id") id: String): Response<ResponseBody>

    @DELETE("api/favorites/{mediaId}")
    suspend fun removeFavorite(@Path("mediaId") mediaId: String): Response<ResponseBody>
    @GET("api/history")
    suspend fun getHistory(): Response<ResponseBody>
    /**
     * Pause, resume, delete, progress and complete all address the same download task by its id in
     * the path. Progress and complete also carry a map body.
     */
    @PUT("api/downloads/{id}/pause")
    suspend fun pauseDownload(@Path("id") taskId: String): Response<ResponseBody>

    @PUT("api/downloads/{id}/resume")
    suspend fun resumeDownload(@Path("id") taskId: String): Response<ResponseBody>

    @DELETE("api/downloads/{id}")
    suspend fun deleteDownload(@Path("id") taskId: String): Response<ResponseBody>

    @PUT("api/downloads/{id}/progress")
    suspend fun reportDownloadProgress(
        @Path("id") taskId: String,
        @Body request: Map<String, Any>
    ): Response<ResponseBody>

    @PUT("api/downloads/{id}/complete")
    suspend fun completeDownload(
        @Path("id") taskId: String,
        @Body request: Map<String, Any>
    ): Response<ResponseBody>

    /**
     * exclude_admins is an Int query, so the caller passes a number rather than true or false;
     * null leaves it out.
     */
    @GET("api/admin/stats/today")
    suspend fun getAdminTodayStats(
        @Query("exclude_admins") excludeAdmins: Int? = null
    ): Response<ResponseBody>

    @GET("api/admin/users")
    suspend fun getAdminUsers(): Response<ResponseBody>

    @POST("api/admin/users")
    suspend fun createAdminUser(
        @Body request: Map<String, Any>
    ): Response<ResponseBody>

    @DELETE("api/admin/users/{id}")
    suspend fun deleteUser(
        @Path("id") userId: String
    ): Response<ResponseBody>

    @PUT("api/admin/users/{id}/remark")
    suspend fun updateUserRemark(
        @Path("id") userId: String,
        @Body body: Map<String, String>
    ): Response<ResponseBody>

    /**
     * The body is {"password": ...}; an empty password removes the sub-wallet lock.
     */
    @PUT("api/admin/users/{id}/sub-wallet-password")
    suspend fun updateSubWalletPassword(
        @Path("id") userId: String,
        @Body body: Map<String, String>
    ): Response<ResponseBody>

    /**
     * This PUT has no body, so the user id in the path is its only input.
     */
    @PUT("api/admin/users/{id}/reset-password")
    suspend fun resetUserPassword(
        @Path("id") id: String
    ): Response<ResponseBody>

    // ── NAS 电源管理 ──
    @POST("api/nas/poweron")
    suspend fun nasPowerOn(): Response<NasActionResponse>

    @POST("api/nas/poweroff")
    suspend fun nasPowerOff(): Response<NasActionResponse>

    @GET("api/nas/status")
    suspend fun getNasStatus(): Response<NasStatusResponse>

    // ── AI Chat ──────────────────────────────────────────
    @POST("api/chat/messages")
    suspend fun sendChatMessage(@Body body: Map<String, Any>): Response<ResponseBody>

    /**
     * user_id is required here and for deleteChatSession, while getChatSessions takes no filter.
     */
    @GET("api/chat/messages")
    suspend fun getChatMessages(
        @Query("user_id") userId: String
    ): Response<ResponseBody>

    @GET("api/chat/sessions")
    suspend fun getChatSessions(): Response<ResponseBody>

    @DELETE("api/chat/session")
    suspend fun deleteChatSession(@Query("user_id") userId: String): Response<ResponseBody>

    @DELETE("api/chat/messages/{id}")
    suspend fun deleteChatMessage(@Path("id") messageId: String): Response<ResponseBody>

    // ── NAS File Manager ──────────────────────────────
    @GET("api/admin/nas/dirs")
    suspend fun getNasDirs(
        @Query("path") path: String = "/"
    ): Response<ResponseBody>

    /**
     * Both NAS root setters send a free-form map body by PUT, and the caller supplies the field
     * names.
     */
    @PUT("api/admin/nas/visible-root")
    suspend fun setVisibleRoot(@Body body: Map<String, Any>): Response<ResponseBody>

    @PUT("api/admin/nas/root")
    suspend fun setNasRoot(@Body body: Map<String, Any>): Response<ResponseBody>

    /**
     * Starts a sync with an empty POST body; its progress is read through getNasSyncStatus below.
     */
    @POST("api/admin/nas/sync")
    suspend fun syncNasFiles(): Response<ResponseBody>

    /** NAS 同步进度轮询 */
    @GET("api/admin/nas/sync/status")
    suspend fun getNasSyncStatus(): Response<ResponseBody>
}
