package app.portal.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.portal.tasks.PortalClient
import app.portal.tasks.ScheduleStore
import app.portal.viewmodel.model.ScheduleResult
import java.util.ArrayList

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

}
