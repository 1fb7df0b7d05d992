/*
 * Drives the schedule screen under Robolectric against the portal server that PortalTestBase
 * provides. Each test checks what the WebView is handed and what is saved under scheduleData in
 * the loggedInUserSchedule preferences. Most tests sign in through PortalSession, open the screen
 * from the main menu with openSchedule, and then change the network, the server or the chosen
 * date. Online, the timetable is rewritten, shown and stored; offline, only the stored copy is
 * shown; a failed fetch shows the retry view. The last two tests check the worker's scheduling and
 * the parsed rows of one date's timetable directly.
 */
package com.brarelix.we.mms

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkManager
import app.portal.tasks.LoadScheduleOfDate
import app.portal.tasks.PortalClient
import app.portal.tasks.models.ScheduledCourse
import com.brarelix.we.mms.activities.ScheduleActivity
import com.brarelix.we.mms.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScheduleTest : PortalTestBase() {

    /**
     * Read fresh on every access; the default given makes the value non-null, and an empty string
     * means nothing is saved yet.
     */
    private val stored get() = PortalSession.preferences("loggedInUserSchedule").getString("scheduleData", "")!!

    /** The page handed to the schedule's WebView. */
    private fun shown(activity: ScheduleActivity): String? =
        shadowOf(activity.findViewById<WebView>(R.id.web)).lastLoadDataWithBaseURL?.data

    private fun fab(activity: ScheduleActivity) = activity.findViewById<View>(R.id.dated_schedule)

    /**
     * The menu's Schedule entry must yield an intent, because the !! throws otherwise, so callers
     * are signed in and either online or holding a saved copy.
     */
    private fun openSchedule(main: MainActivity): ScheduleActivity {
        val activity = Robolectric.buildActivity(ScheduleActivity::class.java, tapMenu(main, "Schedule")!!).setup().get()
        // Returns on either outcome, a page handed to the WebView or the retry view shown, so
        // failed-fetch tests can use this too; settle then runs queued work before any assertion.
        PortalSession.waitFor { shown(activity) != null || activity.findViewById<View>(R.id.retry).visibility == View.VISIBLE }
        PortalSession.settle()
        return activity
    }

    /** Signs in and waits for the hourly work, which runs at once, to store the schedule. */
    private fun signInAndRefresh(): MainActivity {
        val main = PortalSession.signIn()
        // The stored page carries the viewport meta tag, as the online test asserts of the shown
        // page, so its presence marks the refreshed schedule as saved.
        PortalSession.waitFor { stored.contains("name=\"viewport\"") }
        return main
    }

    private fun goOffline() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Marks the default network inactive in Robolectric's ConnectivityManager shadow, which
        // the app then reports as no connection.
        shadowOf(connectivity).setDefaultNetworkActive(false)
    }

    @Test
    fun onlineTheRewrittenTimetableIsShownAndStoredAndTheDateButtonAppears() {
        val main = PortalSession.signIn()
        val activity = openSchedule(main)
        val page = shown(activity)!!
        // The rewritten page adds a styled heading cell spanning six columns, uses Subject,
        // Faculty and Room headings and a viewport tag, and drops the stylesheet link, fieldset
        // and form-group markup.
        assertTrue(page.contains("<td colspan=\"6\" align=\"center\" style=\"font-size: 18px; color: #ffffff; font-family: serif\">"))
        assertTrue(page.contains(">Subject</th>") && page.contains(">Faculty</th>") && page.contains(">Room</th>"))
        assertTrue(page.contains("name=\"viewport\""))
        assertFalse(page.contains("portal.css") || page.contains("<fieldset>") || page.contains("form-group"))
        // Shown and stored pages are identical, so an offline open shows exactly this page.
        assertEquals(page, stored)
        assertEquals(View.VISIBLE, fab(activity).visibility)

        // A notice appears on first open; after its positive button, reopening creates no newer
        // dialog, so the latest one is still this notice.
        val notice = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(notice.isShowing)
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        PortalSession.settle()
        openSchedule(main)
        assertEquals(notice, ShadowDialog.getLatestDialog())
    }

    @Test
    fun offlineTheStoredScheduleIsShownWithoutTheDateButtonAndNothingStoredKeepsItShut() {
        val main = signInAndRefresh()
        // With the saved copy cleared and the network down, the menu yields no intent and only
        // explains why in a snackbar.
        PortalSession.preferences("loggedInUserSchedule").edit().clear().commit()
        goOffline()
        assertNull(tapMenu(main, "Schedule"))
        PortalSession.settle()
        assertEquals("No internet connection detected...", PortalSession.snackbarText(main))

        // Once a copy is saved, the offline screen opens, shows it unchanged, notes Offline and
        // leaves the date button hidden.
        PortalSession.preferences("loggedInUserSchedule").edit().putString("scheduleData", "<html>stored</html>").commit()
        val activity = openSchedule(main)
        assertEquals("<html>stored</html>", shown(activity))
        assertEquals("Offline...", PortalSession.snackbarText(activity))
        assertNotEquals(View.VISIBLE, fab(activity).visibility)
    }

    @Test
    fun theDateButtonLoadsThatDaysTimetableAndAllowsNoFutureDate() {
        val activity = openSchedule(PortalSession.signIn())
        fab(activity).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The picker's maximum date is no later than now, so no future date can be chosen.
        assertTrue(picker.datePicker.maxDate <= System.currentTimeMillis())
        // Months are zero-based, so 11 is December: 7 December 2026, the same date the last test
        // passes percent-encoded.
        picker.updateDate(2026, 11, 7) // a Monday
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The remark of that day's second session marks the dated page as loaded.
        PortalSession.waitFor { shown(activity)!!.contains("Bring case notes") }
        val page = shown(activity)!!
        assertTrue(page.contains("Regular Lectures") && page.contains("Consumer Behaviour") && page.contains("Brand Management"))
        assertFalse(page.contains("Business Ethics"))
    }

    @Test
    fun aFailedFetchShowsRetryAndKeepsTheStoredCopy() {
        val main = signInAndRefresh()
        val before = stored
        // With the portal stopped the fetch fails: the retry view replaces the WebView and the
        // copy saved at sign-in is left untouched.
        portal.stop()
        val activity = openSchedule(main)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.retry).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.web).visibility)
        assertEquals(before, stored)

        portal.restart()
        activity.findViewById<View>(R.id.retry).performClick()
        PortalSession.waitFor { shown(activity) != null }
        PortalSession.settle()
        assertTrue(shown(activity)!!.contains("name=\"viewport\""))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.retry).visibility)
    }

    @Test
    fun scrollingHidesTheDateButtonGoingDownAndShowsItGoingUp() {
        val activity = openSchedule(PortalSession.signIn())
        val web = activity.findViewById<WebView>(R.id.web)
        // Scrolling from 0 to 300 goes down and hides the date button; back to 100 goes up and
        // shows it; settle runs queued main-thread work before each check.
        web.scrollTo(0, 300)
        PortalSession.settle()
        assertNotEquals(View.VISIBLE, fab(activity).visibility)
        web.scrollTo(0, 100)
        PortalSession.settle()
        assertEquals(View.VISIBLE, fab(activity).visibility)
    }

    @Test
    fun theWorkerStoresTheScheduleWhileSignedInAndTheAppEnqueuesItOnlyWithASession() {
        val app = RuntimeEnvironment.getApplication() as App
        val work = WorkManager.getInstance(app)
        // No unique ScheduleWorker work exists before anyone signs in.
        assertTrue(work.getWorkInfosForUniqueWork("ScheduleWorker").get().isEmpty())

        // the hourly work enqueued at sign-in runs at once and stores the schedule
        signInAndRefresh()
        // Cancelling and pruning clears every record of the unique work, so the count below comes
        // only from what onCreate enqueues while the session is kept.
        work.cancelAllWork().result.get()
        work.pruneWork().result.get()

        // Calling onCreate again acts as a fresh app start with a saved session and must leave
        // exactly one ScheduleWorker entry.
        app.onCreate()
        assertEquals(1, work.getWorkInfosForUniqueWork("ScheduleWorker").get().size)
    }

    @Test
    fun loadSchedRowsMatchTheTimetablesRows() {
        PortalSession.signIn()
        // The task is invoked directly with 12/7/2026 percent-encoded and returns the parsed
        // tables and the page's HTML, taken apart by destructuring.
        val (tables, html) = LoadScheduleOfDate(PortalClient(RuntimeEnvironment.getApplication()), "12%2F7%2F2026")()
        // One table for the day's single remark block, rows in order; a blank remark stays an
        // empty string.
        assertEquals(
            listOf(listOf(
                ScheduledCourse("1", "09:00-10:30", "Consumer Behaviour", "Dr. Mehta", "301", ""),
                ScheduledCourse("2", "11:00-12:30", "Brand Management", "Prof. Shah", "302", "Bring case notes"),
            )), tables
        )
        assertTrue(html.contains("Regular Lectures"))
    }
}
