/*
 * Loads the schedule for one date string on the IO dispatcher and posts a ScheduleResult to the
 * view model's resultSource. Without an internet connection it posts ("failed", true) and sends no
 * request.
 */
package app.portal.viewmodel

import android.app.Application
import app.portal.tasks.LoadScheduleOfDate
import app.portal.tasks.PortalClient
import app.portal.viewmodel.model.ScheduleResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ScheduleFetcher(
    private val viewModel: DetailsViewModel,
    private val date: String
) {
    suspend fun fetch() {
        withContext(Dispatchers.IO) {
            if (!PortalClient.hasInternetConnection(viewModel.getApplication<Application>())) {
                viewModel.resultSource.postValue(
                    ScheduleResult(
                        "failed",
                        true
                    )
                )
                // Returns from the withContext block only, so no fetch runs after the failure
                // result is posted.
                return@withContext
            }
            val data = withContext(Dispatchers.IO) {
                LoadScheduleOfDate(
                    viewModel.portalClient,
                    date
                )().second
            }
            val scheduleOfDate = PortalClient.extractSchedule(data)
            viewModel.resultSource.postValue(
                ScheduleResult(
                    scheduleOfDate,
                    false
                )
            )
        }
    }
}
