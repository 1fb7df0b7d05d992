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
    private val type: Int
) {
    suspend fun load() = withContext(Dispatchers.IO) {
        // type values 1 to 4 choose attendance, case studies, course plan and attendance
        // review. Any other value, including 0 or a negative one, loads notices.
        val portalResponse = when (type) {
            1 -> withContext(Dispatchers.IO) {
                FetchAttendance(viewModel.portalClient)()
            }
            2 -> withContext(Dispatchers.IO) {
                FetchCaseStudies(viewModel.portalClient)()
            }
            3 -> withContext(Dispatchers.IO) {
                FetchCoursePlan(viewModel.portalClient)()
            }
            4 -> withContext(Dispatchers.IO) {
                FetchAttendanceReview(viewModel.portalClient)()
            }
            else -> withContext(Dispatchers.IO) {
                FetchNotices(viewModel.portalClient)()
            }
        }
        val elements = PortalClient.extractRecyclableData(portalResponse)
        // Posts to elementsSource, not the detailElementsSource used by the details loader.
        viewModel.elementsSource.postValue(elements)
    }
}
