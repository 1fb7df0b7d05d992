/*
 * Stand-in for the Android host: starts the app under Robolectric the way a device would, and no
 * more. It starts the portal stand-in and points the app at it, creates the manifest's startup
 * provider, launches the launcher activity from its MAIN/LAUNCHER intent (Robolectric has created
 * the App first), lets it settle and saves what the screen shows to target/screen.png.
 * Run by the README's start command: mvn -q test -Dtest=StartApp
 */
package stubs.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.portal.PortalStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val portal = PortalStandIn.start()
        System.setProperty("portal.url", portal.url)
        try {
            val context = RuntimeEnvironment.getApplication()
            Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(launcher, intent).setup().visible().get()
            shadowOf(Looper.getMainLooper()).idle()

            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            screen.draw(canvas)
            // A dialog has a window of its own: it is drawn over the screen, in its middle.
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
                layOut(dialog, screen.width)
                canvas.translate((screen.width - dialog.width) / 2f, (screen.height - dialog.height) / 2f)
                dialog.draw(canvas)
            }
            val file = File("target/screen.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("The app's screen is in ${file.absolutePath}")
        } finally {
            portal.stop()
        }
    }

    private fun layOut(view: View, screenWidth: Int) {
        view.measure(
            View.MeasureSpec.makeMeasureSpec(screenWidth * 9 / 10, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }
}
