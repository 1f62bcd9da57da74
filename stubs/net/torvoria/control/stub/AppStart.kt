// The start: the phone's part, played by Robolectric. It boots the real MainActivity with the
// board stand-in listening on 127.0.0.1:7777, points the app at it through the app's own saved
// settings, prints the Consola lines as they arrive, saves the screen as target/pantalla.png and
// ends after -Dsegundos (6 by default). Run by surefire on request only; it is not a test.
package net.torvoria.control.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import net.torvoria.control.LogLine
import net.torvoria.control.Luces
import net.torvoria.control.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w540dp-h1000dp-xhdpi")
class AppStart {
    @Test fun run() {
        val board = Board().serve()
        RuntimeEnvironment.getApplication().getSharedPreferences("luces", 0).edit()
            .putString("transport", "WIFI").putString("wifi_ip", "127.0.0.1").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val end = System.currentTimeMillis() + 1000 * (System.getProperty("segundos") ?: "6").toLong()
        var shown = 0
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            val log = Luces.log.value
            for (l in log.drop(shown)) println(mapOf(LogLine.Kind.TX to "> ", LogLine.Kind.RX to "< ",
                LogLine.Kind.INFO to "· ", LogLine.Kind.ERR to "! ").getValue(l.kind) + l.text)
            shown = log.size
        }
        val root = activity.get().window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/pantalla.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla guardada en target/pantalla.png")
        activity.pause().stop().destroy()
        board.close()
    }
}
