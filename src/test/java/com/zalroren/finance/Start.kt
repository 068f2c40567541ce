package com.zalroren.finance

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: `mvn -q test -Dtest=Start` starts the backend stand-in, opens the launcher activity
 * from the manifest as a phone would, prints what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp")
class Start {
    @Test
    @Suppress("UNCHECKED_CAST")
    fun start() {
        Ui.setUp()
        val app = RuntimeEnvironment.getApplication()
        // Fails here when the manifest names no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val screen = Ui.launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
        // Waits for any text, so the screenshot is not taken of an empty window.
        Ui.idleUntil { Ui.texts(screen).isNotEmpty() }
        println("── ${screen.javaClass.simpleName} shows:")
        Ui.texts(screen).filter { it.isNotBlank() }.forEach { println("  $it") }
        val png = File("target/start.png")
        Ui.screenshot(screen, png)
        println("── screenshot: ${png.absolutePath}")
    }
}
