/*
 * Fetches the attendance review details page for one URL on the IO dispatcher. It extracts list
 * data from the response and posts it to the view model's detailElementsSource.
 */
package app.portal.viewmodel

import app.portal.tasks.FetchAttendanceReviewDetails
import app.portal.tasks.PortalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DetailsLoadCoroutine(
    private val viewModel: DetailsViewModel,
    private val url: String
) {
    suspend fun load() = withContext(Dispatchers.IO) {
        // This inner switch targets the same dispatcher the outer block already runs on.
        val portalResponse = withContext(Dispatchers.IO) {
            FetchAttendanceReviewDetails(
                viewModel.portalClient,
                url
            )()
        }
        val elements = PortalClient.extractRecyclableData(portalResponse)
        viewModel.detailElementsSource.postValue(elements)
    }
}
