package com.example.testutil

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.ChatRepository
import com.example.data.DownloadRepository
import com.example.data.FavoriteRepository
import com.example.data.HistoryRepository
import com.example.data.local.PrefManager
import com.example.data.remote.ApiClient
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files

/**
 * Runs stubs/nas_server.py (the stand-in NAS server) on a free loopback port over a fresh sample
 * media folder, and points the app's server address at it.
 */
class StandInServer(tokenTtlSeconds: Int = 3600, streamDelaySeconds: Double = 0.0, updateCode: Int = 19) : AutoCloseable {
    val media: File = Files.createTempDirectory("media").toFile()
    private val process: Process
    val baseUrl: String

    init {
        python("--make-sample", media.path).waitFor()
        process = python(
            "--port", "0", "--media", media.path, "--admin-user", ADMIN, "--admin-password", PASSWORD,
            "--token-ttl", tokenTtlSeconds.toString(), "--stream-delay", streamDelaySeconds.toString(),
            "--update-code", updateCode.toString()
        )
        baseUrl = process.inputStream.bufferedReader().readLine().trim().substringBefore(" ").trimEnd('/')
        PrefManager(context()).setBaseUrl(baseUrl)
        // Each test has a fresh Application; the app's HTTP client singleton must not keep the last one's.
        ApiClient::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Nor the repository singletons that hold that client.
        listOf(FavoriteRepository::class.java to "INSTANCE", HistoryRepository::class.java to "instance", DownloadRepository::class.java to "instance",
            ChatRepository::class.java to "instance")
            .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
    }

    /** Logs in over plain HTTP and stores the tokens and profile as the app's login does. */
    fun loginAs(user: String = ADMIN, password: String = PASSWORD): JSONObject {
        val body = JSONObject(call("POST", "api/login", JSONObject().put("username", user).put("password", password).toString()))
        val prefs = PrefManager(context())
        prefs.saveTokens(body.optString("access_token"), body.optString("refresh_token"))
        prefs.saveCachedProfile(user, body.optString("role"))
        return body
    }

    /** A call to the server with the stored token; returns the body (throws on a non-2xx answer). */
    fun call(method: String, path: String, json: String? = null): String {
        val conn = URL("$baseUrl/$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        PrefManager(context()).getAccessToken()?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        if (json != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(json.toByteArray()) }
        }
        val code = conn.responseCode
        val text = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText().orEmpty()
        check(code < 400) { "$method $path -> $code $text" }
        return text
    }

    override fun close() {
        process.destroy()
        media.deleteRecursively()
    }

    private fun python(vararg args: String): Process =
        ProcessBuilder(listOf("python3", File("stubs/nas_server.py").absolutePath) + args)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()

    companion object {
        const val ADMIN = "adminmy"
        const val PASSWORD = "secret123"
        fun context(): Context = ApplicationProvider.getApplicationContext()
    }
}
