/*
 * Loads the schedule for the view model. With no connection it posts the stored schedule flagged
 * offline; otherwise it fetches the page, extracts the schedule, stores it unless extraction
 * returned "failed", and posts it flagged online.
 */
package app.portal.viewmodel

import android.app.Application
import app.portal.tasks.LoadSchedule
import app.portal.tasks.PortalClient
import app.portal.viewmodel.model.ScheduleResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DetailsViewModel.ScheduleFetchBlock() = withContext(Dispatchers.IO) {
    val context = getApplication<Application>()

    if (!PortalClient.hasInternetConnection(context)) {
        // postValue is used because this runs on an IO thread, not the main thread.
        resultSource.postValue(ScheduleResult(scheduleStore.getScheduleData(), true))
        return@withContext
    }
    
    val html = withContext(Dispatchers.IO) {
        LoadSchedule(portalClient)().second
    }
    
    val scheduleData = PortalClient.extractSchedule(html)

    // A "failed" result is still posted but does not overwrite the stored schedule.
    if (scheduleData != "failed") {
        scheduleStore.putString("scheduleData", scheduleData)
    }

    resultSource.postValue(ScheduleResult(scheduleData, false))
}
