package com.brinelin.vidLight

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import contentserver.ContentServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/**
 * The start command (see README): Robolectric is the host. It boots the application the manifest
 * names, launches the manifest's launcher activity and runs the main looper, following every
 * activity the app itself starts, until HomeActivity is reached and has settled. It prints the
 * activities it passed through and saves a PNG of each screen to target/screens/.
 * Not part of the regular test run (surefire excludes it); run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        val server = ContentServer(File("src/test/resources/content"), 8089).apply { start() }
        try {
            val passed = run(maxSteps = 200)
            println("Activities: " + passed.joinToString(" -> ") { it.javaClass.simpleName })
        } finally {
            server.stop()
        }
    }

    companion object {
        /** Runs the app from its launcher activity; returns the activities in the order they started. */
        fun run(maxSteps: Int): List<Activity> {
            val app = org.robolectric.RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: Intent(Intent.ACTION_MAIN).setPackage(app.packageName)
            val controllers = mutableListOf<ActivityController<out Activity>>()
            controllers += start(launch)
            val shadowApp = shadowOf(app)
            var step = 0
            var homeSeenAt = -1
            while (step++ < maxSteps) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                // The intro player and the billing chain work on real threads: give them real time too
                // (in a warm JVM the looper steps alone end before the splash video has been read).
                Thread.sleep(20)
                val next = shadowApp.nextStartedActivity
                if (next != null) {
                    controllers += start(next)
                    continue
                }
                val home = controllers.indexOfFirst { it.get().javaClass.simpleName == "HomeActivity" }
                if (home >= 0 && homeSeenAt < 0) homeSeenAt = step
                if (homeSeenAt >= 0 && step - homeSeenAt > 20) break
            }
            val dir = File("target/screens").apply { mkdirs() }
            controllers.forEachIndexed { i, c -> save(c.get(), File(dir, "%02d-%s.png".format(i, c.get().javaClass.simpleName))) }
            return controllers.map { it.get() }
        }

        private fun start(intent: Intent): ActivityController<out Activity> {
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            return Robolectric.buildActivity(cls, intent).setup()
        }

        private fun save(activity: Activity, file: File) {
            val root: View = activity.window.decorView
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 720, 1280)
            val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
