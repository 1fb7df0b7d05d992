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

/**
 * Holds the client, the schedule store and the LiveData that the fetch posts into.
 */
class DetailsViewModel(application: Application) : AndroidViewModel(application) {
    val database = PortalClient(application)
    val preferences = ScheduleStore(application)

    val schedulesSource = MutableLiveData<ArrayList<Any>>()
    val schedules: LiveData<ArrayList<Any>> = schedulesSource

    /**
     * Written with postValue from the IO fetch, so observers receive it on the main thread.
     */
    val resultSource = MutableLiveData<ScheduleResult>()
    val scheduleResult: LiveData<ScheduleResult> = resultSource

    val scheduleListSource = MutableLiveData<ArrayList<Any>>()
    val scheduleList = scheduleListSource

    /** The loaders run here; it is closed, and they are cancelled, with the view model. */
    private val scope = CloseableCoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    init {
        addCloseable(scope)
    }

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
