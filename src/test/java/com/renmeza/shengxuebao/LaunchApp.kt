package com.renmeza.shengxuebao

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Starts the app as the launcher does, against the server named by -Dapi.base.url: taps through
 * the consent screen, lets the home screen load, prints its texts and writes target/app-screen.png.
 * Not a test: surefire's default includes leave it out; the README's start command names it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("api_base_url", System.getProperty("api.base.url", "http://127.0.0.1:8787"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle()
        activity.window.decorView.textViews().firstOrNull { it.text.toString() == "同意并进入" }?.performClick()
        settle()
        println("---- screen ----")
        activity.texts().filter { it.isNotBlank() }.forEach(::println)
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("---- dialog ----")
            dialog.window!!.decorView.textViews().filter { it.isShown && it.text.isNotBlank() }.forEach { println(it.text) }
        }
        val root = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/app-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    private fun settle() = repeat(150) {
        idle()
        Thread.sleep(20)
    }
}
