/*
 * Builds an hourly periodic request for ScheduleWorker and enqueues it as unique work; callers
 * build the request and then enqueue it.
 */
package app.schedule.work

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.brarelix.we.mms.workers.ScheduleWorker
import java.util.concurrent.TimeUnit

class PeriodicWorkHelper(val context: Context) {

    fun buildRequest(): PeriodicWorkRequest = PeriodicWorkRequest.Builder(ScheduleWorker::class.java, 1, TimeUnit.HOURS).build()

    fun enqueue(request: PeriodicWorkRequest) {
        // KEEP leaves existing work of this name in place, so repeated calls do not restart its
        // period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("ScheduleWorker", ExistingPeriodicWorkPolicy.KEEP, request)
    }
}
