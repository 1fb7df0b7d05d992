package app.portal.viewmodel

import app.portal.tasks.FetchAttendance
import app.portal.tasks.FetchAttendanceReview
import app.portal.tasks.FetchCaseStudies
import app.portal.tasks.FetchCoursePlan
import app.portal.tasks.FetchNotices
import app.portal.tasks.PortalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TypedLoadCoroutine(
    private val viewModel: DetailsViewModel,
    private val fetchStep: Int
) {
    suspend fun load() = withContext(Dispatchers.IO) {
        // fetchStep values 1 to 4 choose attendance, case studies, course plan and attendance
        // review. Any other value, including 0 or a negative one, loads notices.
        val portalResponse = when (fetchStep) {
            1 -> withContext(Dispatchers.IO) {
                FetchAttendance(viewModel.database)()
            }
            2 -> withContext(Dispatchers.IO) {
                FetchCaseStudies(viewModel.database)()
            }
            3 -> withContext(Dispatchers.IO) {
                FetchCoursePlan(viewModel.database)()
            }
            4 -> withContext(Dispatchers.IO) {
                FetchAttendanceReview(viewModel.database)()
            }
            else -> withContext(Dispatchers.IO) {
                FetchNotices(viewModel.database)()
            }
        }
        val schedules = PortalClient.extractRecyclableData(portalResponse)
        // Posts to schedulesSource, not the scheduleListSource used by the details loader.
        viewModel.schedulesSource.postValue(schedules)
    }
}
