package com.brarelix.we.mms

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.dashboard.adapters.MainMenuAdapter
import org.junit.After
import org.junit.Before
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import app.whatsnew.WhatsNewDialog
import com.brarelix.we.mms.activities.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import stubs.portal.PortalStandIn
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * What the tests share: the portal's stand-in, the host's part of a start and of a WebView load.
 */
object PortalSession {
    const val EMAIL = "asha.rao@student.example"
    /** Its Base64 form holds a '+', which a form-encoded value must escape. */
    const val PASSWORD = "Lotus~26"

    /**
     * Starts the stand-in and points the app at it. Each test is a new process, so the
     * process-wide singletons that Robolectric keeps from the test before are dropped first, and
     * the host creates the startup provider again.
     */
    fun start(): PortalStandIn {
        val portal = PortalStandIn.start()
        System.setProperty("portal.url", portal.url)
        // WhatsNewDialog.instance is static and outlives the test's activities. It is reset so
        // that one test never sees the dialog of the test before.
        WhatsNewDialog.instance = null
        // The fields are nulled by name. If a library renames one, getDeclaredField throws
        // NoSuchFieldException and every test fails here.
        for ((type, field) in listOf(
            WorkManagerImpl::class.java to "sDelegatedInstance", WorkManagerImpl::class.java to "sDefaultInstance",
            AppInitializer::class.java to "sInstance", ViewModelProvider.AndroidViewModelFactory::class.java to "sInstance",
        )) type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        // The authority must equal the manifest's, which is the package name plus
        // ".androidx-startup".
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.brarelix.we.mms.androidx-startup")
        // Chrome answers the lists' custom-tabs binding with its component, which Robolectric leaves out.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            Intent("android.support.customtabs.action.CustomTabsService").setPackage("com.android.chrome"),
            ComponentName("com.android.chrome", "com.android.chrome.CustomTabsService"), null
        )
        return portal
    }

    /** Runs the main looper, with its clock, until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        // Ten seconds of wall time. Each pass also advances the looper by 100 ms, so the app's
        // clock runs far ahead: about 100 passes take one second and advance it ten.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // The condition is checked before idling, so one that already holds costs no time. A
            // timeout throws IllegalStateException.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The short sleep gives background threads such as network calls and WorkManager time
            // to progress between passes.
            Thread.sleep(10)
        }
    }

    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * The WebView's part of a load, which Robolectric leaves out: the loaded URL is requested from
     * the stand-in, its redirects followed with the cookie kept, and the client told where it ended.
     */
    fun finishLoading(web: WebView) {
        var url = shadowOf(web).lastLoadedUrl.replace("\n", "")
        // postData is null for a plain loadUrl, and the request is then a GET.
        var post = Shadow.extract<PostingWebView>(web).postData
        while (true) {
            val connection = URL(url).openConnection() as HttpURLConnection
            // Redirects are followed by hand so that each hop's Set-Cookie reaches CookieManager.
            // The session cookie arrives on the 302 itself.
            connection.instanceFollowRedirects = false
            post?.let { connection.doOutput = true; connection.outputStream.write(it) }
            // The form goes with the first request only. The requests that follow redirects are
            // GETs.
            post = null
            connection.getHeaderField("Set-Cookie")?.let { CookieManager.getInstance().setCookie(url, it) }
            // The loop ends at the first response without a Location, for example a 200 page or a
            // 404.
            val location = connection.getHeaderField("Location") ?: break
            // Location is resolved against the current URL. "/StudentDashboard.php" becomes an
            // absolute URL on the same host and port.
            url = URL(URL(url), location).toString()
        }
        web.webViewClient.onPageFinished(web, url)
    }

    /** Fills the login dialog of a signed-out MainActivity and submits it; returns the dialog. */
    fun submitLogin(activity: MainActivity, email: String, password: String): AlertDialog {
        activity.findViewById<View>(R.id.login).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.username)!!.setText(email)
        dialog.findViewById<EditText>(R.id.password)!!.setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return dialog
    }

    /** Signs in through the login dialog as a student would, and waits for the main menu. */
    fun signIn(email: String = EMAIL, password: String = PASSWORD): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = submitLogin(activity, email, password)
        // The login dialog's hidden WebView never loads by itself under Robolectric, so its load
        // is finished here.
        finishLoading(dialog.findViewById(R.id.dummyWeb)!!)
        // The menu list becoming visible is what marks sign-in as complete.
        waitFor { activity.findViewById<View>(R.id.recyclerView).visibility == View.VISIBLE }
        return activity
    }

    /**
     * null when no snackbar is showing.
     */
    fun snackbarText(activity: Activity): String? =
        activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /**
     * Mode 0 is MODE_PRIVATE.
     */
    fun preferences(name: String) = RuntimeEnvironment.getApplication().getSharedPreferences(name, 0)
}

/** Robolectric's WebView, with the form that a post sends kept for finishLoading (robolectric.properties). */
@Implements(WebView::class)
class PostingWebView : ShadowWebView() {
    /**
     * Only postUrl sets this. loadUrl leaves the last form in place.
     */
    var postData: ByteArray? = null

    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) {
        this.postData = postData
        // Going through loadUrl makes ShadowWebView record lastLoadedUrl, which finishLoading and
        // SignInTest read.
        loadUrl(url)
    }
}

/**
 * A test with the portal's stand-in running, and the ways a student reads the screens.
 */
abstract class PortalTestBase {
    lateinit var portal: PortalStandIn

    @Before
    fun startPortal() {
        portal = PortalSession.start()
    }

    @After
    fun stopPortal() = portal.stop()

    /** The row of a list, laid out. */
    fun row(list: RecyclerView, position: Int): View {
        // The row is scrolled to and the looper settled so that its view holder exists. The !!
        // fails if it was never bound.
        list.scrollToPosition(position)
        PortalSession.settle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString().trim()

    /** Taps the main menu's row and returns the intent it started, if any. */
    fun tapMenu(main: MainActivity, label: String): Intent? {
        val menu = main.findViewById<RecyclerView>(R.id.recyclerView)
        // An unknown label gives index -1, and the test fails in row().
        row(menu, (menu.adapter as MainMenuAdapter).items.indexOf(label)).performClick()
        // null when the tap starts nothing, as Schedule does offline with nothing stored.
        return shadowOf(main).nextStartedActivity
    }
}
