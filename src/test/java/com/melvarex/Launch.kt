package com.melvarex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import com.melvarex.stub.PolicyServer
import java.io.File
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, run by README's start command: Robolectric hosts MainActivity, with the policy
 * server stand-in on https://filter-policy.example serving stubs/server/policy.json. Saves a
 * screenshot in target/launch.png and prints the status line.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test fun start() {
        restrict()
        val server = PolicyServer(File("stubs/server/policy.json"), 443, File("target/stub.p12")).start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val status = activity.view<TextView>("Status")
            idleUntil { "synced" in status.text || "failed" in status.text }
            val root = activity.window.decorView
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            FileOutputStream("target/launch.png").use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println(status.text)
        } finally {
            server.stop()
        }
    }
}
