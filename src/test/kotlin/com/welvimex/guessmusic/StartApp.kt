package com.welvimex.guessmusic

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start here (README): the stand-in server, then MainActivity under Robolectric, with a
 * PNG screenshot of each tab saved under target/screenshots. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        println("stand-in server: ${server.baseUrl}")
        launch()
        for ((tab, name) in listOf(MainActivity.TAB_MUSIC to "music", MainActivity.TAB_TASK to "task", MainActivity.TAB_ME to "me")) {
            activity.jumpToTab(tab)
            settle()
            val root = activity.window.decorView
            // A fixed 1080×1920 measure and layout gives the view tree the bitmap's size before
            // drawing.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screenshots/$name.png")
            // Creates target/screenshots on the first run.
            file.parentFile.mkdirs()
            // PNG is lossless, so the quality value of 100 is ignored.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot of the $name tab: ${file.absolutePath}")
        }
    }
}
