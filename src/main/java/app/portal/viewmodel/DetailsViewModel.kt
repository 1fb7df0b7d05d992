/*
 * Holds the data behind a details screen: item lists, detail lists and a schedule result, each
 * kept as a mutable source that loaders write and a LiveData that observers read. Each public
 * method starts one loader on a scope that is closed when the view model is cleared. Loaders
 * receive this view model and post to its sources, so those sources stay public.
 */
package app.portal.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.lifecycle.CloseableCoroutineScope
import app.portal.tasks.PortalClient
import app.portal.tasks.ScheduleStore
import app.portal.viewmodel.model.ScheduleResult
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class DetailsViewModel(application: Application) : AndroidViewModel(application) {
    val portalClient = PortalClient(application)
    val scheduleStore = ScheduleStore(application)

    val elementsSource = MutableLiveData<ArrayList<Any>>()
    val elements: LiveData<ArrayList<Any>> = elementsSource

    val resultSource = MutableLiveData<ScheduleResult>()
    val scheduleResult: LiveData<ScheduleResult> = resultSource

    val detailElementsSource = MutableLiveData<ArrayList<Any>>()
    /**
     * Unlike the other pairs, this exposes the same object, typed as MutableLiveData.
     */
    val detailElements = detailElementsSource

    /** The loaders run here; it is closed, and they are cancelled, with the view model. */
    private val scope = CloseableCoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    init {
        addCloseable(scope)
    }

    /**
     * Each call launches a new coroutine and earlier ones keep running; under the SupervisorJob,
     * one failing loader cancels neither the scope nor its siblings.
     */
    fun loadData(type: Int) {
        scope.launch { TypedLoadCoroutine(this@DetailsViewModel, type).load() }
    }

    fun loadDetails(url: String) {
        scope.launch { DetailsLoadCoroutine(this@DetailsViewModel, url).load() }
    }

    fun fetchSchedule() {
        scope.launch { ScheduleFetchBlock() }
    }

    fun fetchDatedSchedule(date: String) {
        scope.launch { ScheduleFetcher(this@DetailsViewModel, date).fetch() }
    }
}
