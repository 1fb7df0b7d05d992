/*
 * A Runnable that, when run, finds the dated_schedule floating action button in the callback's
 * activity and shows it.
 */
package app.schedule.view

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.brarelix.we.mms.R
import com.brarelix.we.mms.activities.ScheduleActivity

class FabShowRunnable(private val host: ScheduleActivity.FabVisibilityCallback) : Runnable {

    override fun run() {
        host.activity.findViewById<FloatingActionButton>(R.id.dated_schedule).show()
    }
}
