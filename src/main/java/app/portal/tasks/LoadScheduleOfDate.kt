/*
 * Passes the caller-given date string and the client's cookies to loadSched and returns its
 * schedule and string result unchanged.
 */
package app.portal.tasks

import app.portal.tasks.models.ScheduledCourse

internal class LoadScheduleOfDate internal constructor(
    private val instance: PortalClient,
    private val dateString: String,
) {
    operator fun invoke(): Pair<ArrayList<ArrayList<ScheduledCourse>>, String> =
        instance.loadSched(dateString, instance.cookies)
}
