// The start, not a test of the project: with the control-plane and speed-test stand-ins running on
// 127.0.0.1 it launches MainActivity under Robolectric, lets Compose draw the first screen and writes
// it to target/start/first-screen.png, with the app's log (ConnectionLog and android.util.Log lines)
// in target/start/app.log; -Dximera.startToken=T starts with a saved session (the home screen).
// Run only by name (`mvn test -Dtest=StartScreenshot`): its name matches none of surefire's default
// test patterns, so the normal test run does not pick it up.
package world.invibe.ximera.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import androidx.test.core.app.ApplicationProvider
import world.invibe.ximera.MainActivity
import world.invibe.ximera.shared.util.AndroidSettings
import world.invibe.ximera.shared.viewmodel.ConnectionLog
import world.invibe.ximera.shared.viewmodel.VpnStateHolder

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartScreenshot {
    @Test
    fun start() {
        val out = File(System.getProperty("ximera.startDir") ?: "target/start").apply { mkdirs() }
        ControlPlaneStub().start().use { cp ->
            SpeedTestStub().start().use { speed ->
                System.setProperty(world.invibe.ximera.shared.Config.CONTROL_PLANE_URLS_PROPERTY, cp.url)
                System.setProperty("ximera.speedTestUrl", speed.url)
                // -Dximera.startToken=T starts with a saved session for T (home instead of sign-in).
                System.getProperty("ximera.startToken")?.takeIf { it.isNotBlank() }?.let { token ->
                    cp.addToken(token, trafficLimit = 50L shl 30)
                    AndroidSettings.setAppContext(ApplicationProvider.getApplicationContext())
                    VpnStateHolder.setToken(token)
                }
                val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                // Let the view model's startup coroutines and a few Compose frames run.
                repeat(40) {
                    shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
                    Thread.sleep(25)
                }
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File(out, "first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                val log = ConnectionLog.entries.value +
                    ShadowLog.getLogs().map { "${it.tag}: ${it.msg}" + (it.throwable?.let { t -> " ($t)" } ?: "") }
                File(out, "app.log").writeText(log.joinToString("\n", postfix = "\n"))
                println("Start: wrote ${File(out, "first-screen.png").absolutePath} (${bitmap.width}x${bitmap.height}) and app.log")
            }
        }
    }
}
