/*
 * Fetches the portal's attendance page as HTML, sending the client's stored cookie value as the
 * PHPSESSID session cookie.
 */
package app.portal.tasks

import org.jsoup.Jsoup

internal class FetchAttendance internal constructor(private val instance: PortalClient) {
    operator fun invoke(): String {
        val cookies: String = instance.cookies
        // Stays "failed" when the client reports no session or any exception occurs, so callers
        // must compare against that string.
        var response = "failed"
        if (cookies != "failed") {
            try {
                val request =
                    Jsoup.connect(instance.attendanceUrl)
                request.request().cookie("PHPSESSID", cookies)
                response = request.get()
                    .toString()
            } catch (ignored: Exception) {
            }
        }
        return response
    }
}
