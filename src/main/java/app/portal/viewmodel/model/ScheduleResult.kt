/*
 * Pairs schedule text with whether it came from storage while offline.
 */
package app.portal.viewmodel.model

data class ScheduleResult(val scheduleData: String, val isOffline: Boolean) {
    override fun toString() = "ShitPojo(scheduleData=$scheduleData, isOffline=$isOffline)"
}
