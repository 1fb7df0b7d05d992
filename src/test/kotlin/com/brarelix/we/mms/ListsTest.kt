package com.brarelix.we.mms

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.customtab.launchUrl
import com.brarelix.we.mms.activities.AttendanceReviewDetails
import com.brarelix.we.mms.activities.CommonActivity
import com.brarelix.we.mms.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ListsTest : PortalTestBase() {

    private fun <T : android.app.Activity> open(type: Class<T>, intent: Intent): T {
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        PortalSession.waitFor {
            activity.findViewById<View>(R.id.recyclerView).visibility == View.VISIBLE || activity.findViewById<View>(R.id.retry).visibility == View.VISIBLE
        }
        return activity
    }

    private fun openFromMenu(label: String, main: MainActivity = PortalSession.signIn()) =
        open(CommonActivity::class.java, tapMenu(main, label)!!)

    private fun list(activity: android.app.Activity) = activity.findViewById<RecyclerView>(R.id.recyclerView)

    /** Taps a row that opens a link through the one-time dialog; returns the URL handed on. */
    private fun openLink(activity: android.app.Activity, row: View): String {
        row.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        PortalSession.settle()
        return shadowOf(activity).nextStartedActivity.dataString!!
    }

    @Test
    fun attendanceShowsACardPerRowWithGroupedPaddedAndMissingCounts() {
        val activity = openFromMenu("Attendance")
        val list = list(activity)
        assertEquals("Attendance", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(5, list.adapter!!.itemCount)
        val first = row(list, 0)
        assertEquals("Consumer Behaviour", text(first, R.id.subjectName))
        assertEquals("20\n18\n15 (83%)", text(first, R.id.attendance_data))
        // a continuation row: the subject of the row above, its own faculty, padded counts
        val second = row(list, 1)
        assertEquals("Consumer Behaviour", text(second, R.id.subjectName))
        assertTrue(text(second, R.id.facultyAndAttendancePlaceholder).startsWith("Faculty: Prof. Kulkarni\n"))
        assertEquals("06\n06\n05 (83%)", text(second, R.id.attendance_data))
        assertEquals("08\n07\n06", text(row(list, 2), R.id.attendance_data))
        val sticky = row(list, 3)
        assertEquals("Faculty: Prof. Nair", text(sticky, R.id.facultyAndAttendancePlaceholder))
        assertEquals("", text(sticky, R.id.attendance_data))
        val unreadable = row(list, 4)
        assertEquals(activity.getString(R.string.no_info_provided), text(unreadable, R.id.facultyAndAttendancePlaceholder))
        assertEquals("", text(unreadable, R.id.attendance_data))
    }

    @Test
    fun attendanceReviewOpensItsDetailsWithLowAttendanceAndMissingLeaves() {
        val activity = openFromMenu("Attendance Review")
        val list = list(activity)
        val first = row(list, 0)
        assertEquals("Mid Term Review", text(first, R.id.subjectName))
        assertEquals(
            "Start Date: 01/09/2026,\nEnd Date: 15/09/2026.\n\nDescription: Attendance Shortfall Review",
            text(first, R.id.facultyAndAttendancePlaceholder)
        )
        assertTrue(text(row(list, 1), R.id.facultyAndAttendancePlaceholder).endsWith("Description: N/A"))

        first.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("${portal.url}/adc_new/ds_stud_debarred_details.php?review=r1", intent.getStringExtra("ATTENDANCE_REVIEW_DETAILS_URL"))
        val details = list(open(AttendanceReviewDetails::class.java, intent))
        assertEquals(2, details.adapter!!.itemCount)
        val fine = row(details, 0)
        assertEquals("Consumer Behaviour", text(fine, R.id.subjectName))
        assertEquals("20\n75\n80", text(fine, R.id.attendance_data))
        assertEquals("Leaves Approved: 2 (medical)", text(fine, R.id.leavesInfo))
        assertEquals("Leaves Approved: N/A\n(Low Attendance)", text(row(details, 1), R.id.leavesInfo))
    }

    @Test
    fun coursePlanOpensAnAvailablePlanAndTellsOfAMissingOne() {
        val activity = openFromMenu("Course Plan")
        val list = list(activity)
        val first = row(list, 0)
        assertEquals("Consumer Behaviour", text(first, R.id.subject))
        assertEquals("Faculty: Dr. Mehta\nDean: Dr. Desai\n\nCourse Plan: Available", text(first, R.id.otherInfo))
        val second = row(list, 1)
        assertEquals("Consumer Behaviour", text(second, R.id.subject))
        assertEquals("Faculty: Prof. Kulkarni\nDean: Dr. Desai\n\nCourse Plan: N/A", text(second, R.id.otherInfo))
        // a further faculty row still takes the subject of the row that starts the group
        assertEquals("Consumer Behaviour", text(row(list, 2), R.id.subject))

        assertEquals(
            "https://docs.google.com/gview?embedded=true&url=https://elearn.welingkar.org/adc_new/uploads/cb_plan.pdf",
            openLink(activity, first)
        )
        assertEquals("Chrome not Installed..", ShadowToast.getTextOfLatestToast())
        row(list, 3).performClick()
        PortalSession.settle()
        assertEquals("No Course Plan available yet...", PortalSession.snackbarText(activity))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun noticesShowTheirFormatAndOpenThroughTheViewerOrDirectly() {
        val activity = openFromMenu("Notices")
        val list = list(activity)
        val first = row(list, 0)
        assertTrue(text(first, R.id.subjectName).startsWith("Exam Timetable"))
        assertEquals("File Format: .pdf", text(first, R.id.facultyAndAttendancePlaceholder))
        assertEquals(
            "https://docs.google.com/gview?embedded=true&url=https://elearn.welingkar.org/adc_new/uploads/exam_timetable.pdf",
            openLink(activity, first)
        )
        // once the dialog was confirmed, a tap opens the notice at once
        row(list, 1).performClick()
        assertEquals("https://elearn.welingkar.org/adc_new/uploads/papers.zip", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun caseStudiesOpenACaseOrShowTheEmptyView() {
        val activity = openFromMenu("Case Studies")
        val first = row(list(activity), 0)
        assertEquals("Retail Turnaround", text(first, R.id.subjectName))
        assertEquals(View.GONE, first.findViewById<View>(R.id.facultyAndAttendancePlaceholder).visibility)
        assertEquals("https://docs.google.com/gview?embedded=true&url=uploads/retail_case.pdf", openLink(activity, first))

        PortalSession.preferences("userData").edit().clear().commit()
        val none = openFromMenu("Case Studies", PortalSession.signIn("dev.iyer@student.example", "pass/word="))
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.emptyView).visibility)
        assertNull(list(none).adapter)
    }

    @Test
    fun aStudentWithNoReviewsGetsAnEmptyListWithoutRetry() {
        val activity = openFromMenu("Attendance Review", PortalSession.signIn("dev.iyer@student.example", "pass/word="))
        assertEquals(0, list(activity).adapter!!.itemCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.retry).visibility)
    }

    @Test
    fun searchFiltersByGroupClearsAndCollapsesBeforeLeaving() {
        val activity = openFromMenu("Attendance")
        val list = list(activity)
        activity.invalidateOptionsMenu()
        PortalSession.settle()
        val search = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        search.isIconified = false
        search.setQuery("consumer", true)
        PortalSession.waitFor { list.adapter!!.itemCount == 2 }
        assertEquals("Prof. Kulkarni", text(row(list, 1), R.id.facultyAndAttendancePlaceholder).lines()[0].removePrefix("Faculty: "))

        val close = search.findViewById<View>(androidx.appcompat.R.id.search_close_btn)
        close.performClick()
        assertEquals("", search.query.toString())
        assertFalse(search.isIconified)
        assertEquals(5, list.adapter!!.itemCount)
        close.performClick()
        assertTrue(search.isIconified)

        search.isIconified = false
        search.setQuery("brand", true)
        PortalSession.waitFor { list.adapter!!.itemCount == 1 }
        activity.onBackPressed()
        assertTrue(search.isIconified)
        assertEquals(5, list.adapter!!.itemCount)
        assertFalse(activity.isFinishing)
        search.isIconified = false
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(search.isIconified)
        assertFalse(activity.isFinishing)
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun searchOnReviewDetailsFiltersItsCards() {
        val review = openFromMenu("Attendance Review")
        row(list(review), 0).performClick()
        val activity = open(AttendanceReviewDetails::class.java, shadowOf(review).nextStartedActivity)
        activity.invalidateOptionsMenu()
        PortalSession.settle()
        val search = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        search.isIconified = false
        search.setQuery("brand", true)
        val list = list(activity)
        PortalSession.waitFor { list.adapter!!.itemCount == 1 }
        assertEquals("Brand Management", text(row(list, 0), R.id.subjectName))
    }

    @Test
    fun withoutAConnectionTheListsDoNotOpen() {
        val main = PortalSession.signIn()
        val connectivity = main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setDefaultNetworkActive(false)
        for (label in listOf("Attendance", "Attendance Review", "Course Plan", "Notices", "Case Studies")) {
            assertNull(tapMenu(main, label))
            PortalSession.settle()
            assertEquals("No internet connection detected...", PortalSession.snackbarText(main))
        }
    }

    @Test
    fun anUnreachablePortalShowsRetryWhichLoadsAgain() {
        val main = PortalSession.signIn()
        portal.stop()
        val activity = openFromMenu("Notices", main)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.retry).visibility)
        assertNull(list(activity).adapter)

        portal.restart()
        activity.findViewById<View>(R.id.retry).performClick()
        PortalSession.waitFor { list(activity).adapter != null }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.retry).visibility)
        assertEquals(2, list(activity).adapter!!.itemCount)
    }

    @Test
    fun launchUrlUsesChromesCustomTabAndTheListBindsItsService() {
        PortalSession.signIn()
        val intent = Intent(RuntimeEnvironment.getApplication(), CommonActivity::class.java).putExtra("type", 0)
        val screen = Robolectric.buildActivity(CommonActivity::class.java, intent).setup()
        val activity = screen.get()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        assertEquals(1, application.boundServiceConnections.size)

        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.chrome" })
        launchUrl(activity, "https://www.appmaker.example")
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals("com.android.chrome", tab.`package`)
        assertEquals("https://www.appmaker.example", tab.dataString)
        assertEquals(
            ContextCompat.getColor(activity, R.color.colorPrimaryDark) or -0x1000000,
            tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0)
        )
        assertEquals(1, tab.getIntExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0))

        screen.destroy()
        assertEquals(1, application.unboundServiceConnections.size)
    }
}
