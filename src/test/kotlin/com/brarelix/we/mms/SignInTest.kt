/*
 * Checks the sign-in flow on MainActivity under Robolectric against the portal server that
 * PortalTestBase provides. A good sign-in closes the login dialog and hides the login box. It
 * fills the ten-item menu with the student's details, keeps the session cookies but not the
 * password, and enqueues ScheduleWorker once. A wrong password keeps the dialog open with its form
 * usable again, and a form the app rejects never reaches the dialog's hidden WebView.
 */
package com.brarelix.we.mms

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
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

@RunWith(RobolectricTestRunner::class)
class SignInTest : PortalTestBase() {

    @Test
    fun signingInShowsTheMenuWithTheStudentsDetailsAndSchedulesTheRefresh() {
        val activity = PortalSession.signIn()
        PortalSession.settle()

        // The latest dialog is the login dialog, which a good sign-in must have closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.login_box).visibility)
        val menu = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Ten entries; position 0 is the header whose text lists the details joined by commas,
        // with a blank line between the two groups and a closing full stop.
        assertEquals(10, menu.adapter!!.itemCount)
        val header = menu.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.userInfo).text.toString()
        assertEquals(
            "Name : Asha Rao,\nCourse : PGDM Marketing,\nEmail : asha.rao@student.example,\n\n" +
                "Semester : 3,\nBatch : Weekend,\nRoll No : MK-21-044.", header
        )
        // The snackbar greets the student by first name only.
        assertEquals("Signed In as : Asha", PortalSession.snackbarText(activity))
        assertTrue(PortalSession.preferences("userData").getString("cookies", "")!!.isNotEmpty())
        // the credentials were posted, not put in the URL, and the password is not kept
        assertEquals("${portal.url}/authenticate.php", shadowOf(ShadowDialog.getLatestDialog().findViewById<android.webkit.WebView>(R.id.dummyWeb)).lastLoadedUrl)
        assertFalse(PortalSession.preferences("userData").contains("password"))
        // Exactly one unique ScheduleWorker entry exists after sign-in.
        val work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("ScheduleWorker").get()
        assertEquals(1, work.size)
    }

    @Test
    fun aWrongPasswordShowsLoginFailedAndEnablesTheFormAgain() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = PortalSession.submitLogin(activity, PortalSession.EMAIL, "wrong")
        // Completes the hidden WebView's load so the app can react to the portal's answer.
        PortalSession.finishLoading(dialog.findViewById(R.id.dummyWeb)!!)

        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.login_failed), dialog.findViewById<TextView>(R.id.error)!!.text.toString())
        assertTrue(dialog.findViewById<View>(R.id.form)!!.isEnabled)
        assertEquals(View.VISIBLE, dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).visibility)
        // A failed sign-in saves no cookies.
        assertEquals("", PortalSession.preferences("userData").getString("cookies", ""))
    }

    @Test
    fun aRejectedFormSendsNothing() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val context = RuntimeEnvironment.getApplication()
        // Each case fails a different check, an address without a domain and then an empty
        // password, and each has its own error message.
        for ((email, password, message) in listOf(
            Triple("asha.rao", PortalSession.PASSWORD, R.string.invalid_email),
            Triple(PortalSession.EMAIL, "", R.string.empty_password),
        )) {
            val dialog = PortalSession.submitLogin(activity, email, password)
            assertEquals(context.getString(message), dialog.findViewById<TextView>(R.id.error)!!.text.toString())
            // Nothing was loaded into the hidden WebView, so no request was sent.
            assertNull(shadowOf(dialog.findViewById<android.webkit.WebView>(R.id.dummyWeb)).lastLoadedUrl)
            // Dismissed so the next case gets a fresh dialog from submitLogin.
            dialog.dismiss()
        }
    }
}
