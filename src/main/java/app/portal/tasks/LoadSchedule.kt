/*
 * Delegates to loadSched with an empty date string and the client's cookies, returning its result
 * unchanged.
 */
package app.portal.tasks

import app.portal.tasks.models.ScheduledCourse

internal class LoadSchedule internal constructor(private val instance: PortalClient) {
    operator fun invoke(): Pair<ArrayList<ArrayList<ScheduledCourse>>, String> =
        instance.loadSched("", instance.cookies)
}
