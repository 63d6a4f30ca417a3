/*
 * Boots the real activity in a Robolectric JVM test, lets pending main-thread work run, and
 * renders the decor view into a PNG. Optional system properties redirect the update check and the
 * output file.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import com.example.data.update.UpdatePrefs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The app's start under Robolectric, its host: creates MainActivity, runs its looper and saves what
 * the screen shows as target/screen.png. Run by the README's start command (not part of the tests).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        // -Dupdate.url=<stand-in>/downloads/version.json points the start-up update check at the stand-in.
        System.getProperty("update.url")?.let { UpdatePrefs(ApplicationProvider.getApplicationContext()).setVersionJsonUrl(it) }
        // The update URL has to be stored before the activity is built, so that the start-up check
        // reads it.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Twenty idles of 100 ms move the main looper's clock 2 s in all, letting delayed posts
        // and the first frames run before the capture.
        repeat(20) { ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS) }
        val view = activity.window.decorView
        // Needs a laid-out decor view, because createBitmap throws for a zero width or height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // -Dscreen.png overrides the path. The default path is relative to the working directory.
        val out = File(System.getProperty("screen.png") ?: "target/screen.png")
        // The quality argument 100 has no effect on lossless PNG.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${out.absolutePath}")
    }
}
