package com.brarelix.we.mms

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.whatsnew.WhatsNewDialog
import com.brarelix.we.mms.activities.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainWindowTest : PortalTestBase() {

    /** The intent inside the chooser that the menu item started. */
    private fun chosen(activity: MainActivity, item: Int, title: String): Intent {
        shadowOf(activity).clickMenuItem(item)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE))
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun whatsNewShowsOnceForAVersion() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("What's New", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals(
            "\u2022 Fix crash in Case Studies.\n\u2022 Added 'Attendance Review.'\n\u2022 Internal Improvements.",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        )
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Got it", button.text.toString())
        button.performClick()
        // Two seconds of looper time let the posted dismissal and the preference write run before
        // the checks.
        PortalSession.settle()
        assertFalse(dialog.isShowing)
        // 12 is the same version code that the contact mail prints as "App version: 1.2 (12)".
        // Both expectations change with a new version.
        assertEquals(12, PortalSession.preferences("whatsNew").getInt("app_version_code", 0))

        // The first activity is destroyed, and that clears WhatsNewDialog.instance. The relaunch
        // finds 12 already stored and adds no dialog, so the latest dialog is still the first one.
        first.pause().stop().destroy()
        assertNull(WhatsNewDialog.instance)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(dialog, ShadowDialog.getLatestDialog())
        // a new window opened before the last one closes gets a dialog of its own
        val relaunched = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // assertSame checks that the instance refers to the newest activity, not to the one still
        // open before it.
        assertSame(relaunched, WhatsNewDialog.instance!!.activity)
    }

    @Test
    fun shareOffersTheAppsDownloadLink() {
        val share = chosen(Robolectric.buildActivity(MainActivity::class.java).setup().get(), R.id.share, "Share Via")
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals("WeSchool App", share.getStringExtra(Intent.EXTRA_SUBJECT))
        // Only the ending is pinned, so the wording before the link can change without failing
        // this test.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("\n\nDownload Now: https://app-download.example/"))
    }

    @Test
    fun contactMailsTheDeveloperWithTheDeviceVersionAndANetworkLineOnlyWhenThereIsOne() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Build's fields come from Robolectric's emulated device, so the expected line is built
        // from them and not written out.
        val device = "Device: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.VERSION.RELEASE})\nApp version: 1.2 (12)\n"
        val separator = "==============================\n\n"
        // An empty operator name is the case with no network. Both cases use one activity. Each
        // chosen() call takes the next started activity, so the second pass reads its own mail.
        for (provider in listOf("", "Jio")) {
            val telephony = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            shadowOf(telephony).setNetworkOperatorName(provider)
            val mail = chosen(activity, R.id.contact, "Select a Mail client")
            assertEquals("message/rfc822", mail.type)
            assertArrayEquals(arrayOf("developer@mail.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
            // With no operator, the whole line is left out, not printed with an empty name.
            val network = if (provider.isEmpty()) "" else "Network Provider: $provider\n"
            assertEquals(device + network + separator, mail.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun signOutAsksFirstThenCancelsTheWorkClearsTheStoresAndRestartsSignedOut() {
        val activity = PortalSession.signIn()
        shadowOf(activity).clickMenuItem(R.id.sign_out)
        val cancel = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Do you really want to sign out?", cancel.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Pressing the negative button must change nothing. The cookie stays and the activity
        // keeps running.
        cancel.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        PortalSession.settle()
        assertFalse(cancel.isShowing)
        assertTrue(PortalSession.preferences("userData").getString("cookies", "")!!.isNotEmpty())
        assertFalse(activity.isFinishing)

        // These stores are filled first so that clearing them can be seen. All four must be empty
        // after the sign-out.
        PortalSession.preferences("alert").edit().putBoolean("isShown", true).commit()
        PortalSession.preferences("scheduleAlert").edit().putBoolean("isShown", true).commit()
        PortalSession.preferences("loggedInUserSchedule").edit().putString("scheduleData", "<html></html>").commit()
        shadowOf(activity).clickMenuItem(R.id.sign_out)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        PortalSession.settle()

        val work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("ScheduleWorker").get()
        // single() fails on zero or several entries. Sign-in enqueues exactly one work under this
        // name.
        assertEquals(WorkInfo.State.CANCELLED, work.single().state)
        for (store in listOf("userData", "alert", "scheduleAlert", "loggedInUserSchedule")) {
            assertTrue(store, PortalSession.preferences(store).all.isEmpty())
        }
        assertTrue(activity.isFinishing)
        // Robolectric records the restart intent but doesn't launch it. It is fed to a fresh
        // activity to see the signed-out screen.
        val restart = shadowOf(activity).nextStartedActivity
        val signedOut = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        assertEquals(View.VISIBLE, signedOut.findViewById<View>(R.id.login_box).visibility)
    }

    @Test
    fun theCreditRowOpensTheWebsiteAndTheSectionsShowInTheAccentColour() {
        val activity = PortalSession.signIn()
        val menu = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Row 0 is the header with the student's details, so row 1 is the first section divider.
        val section = row(menu, 1).findViewById<TextView>(R.id.divider)
        assertEquals("ADC", section.text.toString())
        assertEquals(ContextCompat.getColor(activity, R.color.colorAccent), section.currentTextColor)

        // The last row is the credit row, which has no divider line above it.
        val credit = row(menu, menu.adapter!!.itemCount - 1)
        assertEquals(View.GONE, credit.findViewById<View>(R.id.dividerOne).visibility)
        credit.findViewById<View>(R.id.divider).performClick()
        val website = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, website.action)
        assertEquals("https://www.sample-coder.example", website.dataString)
    }
}
