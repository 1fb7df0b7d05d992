/*
 * Checks that a fresh MainActivity with no earlier sign-in shows the login box and leaves the
 * menu's RecyclerView without an adapter.
 */
package com.brarelix.we.mms

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.brarelix.we.mms.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startsSignedOutWithTheLoginBoxAndNoMenu() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.login_box).visibility)
        // A null adapter here means no menu has been built.
        assertEquals(null, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter)
    }
}
