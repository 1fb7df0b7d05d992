/*
 * Fetches the caller-supplied URL in parsedLink as HTML with the stored PHPSESSID cookie, or
 * returns "failed" when there is no session.
 */
package app.portal.tasks

import org.jsoup.Jsoup

internal class FetchAttendanceReviewDetails internal constructor(
    private val instance: PortalClient,
    private val parsedLink: String,
) {
    operator fun invoke(): String {
        val cookies: String = instance.cookies
        var response = "failed"
        if (cookies != "failed") {
            try {
                val request =
                    Jsoup.connect(parsedLink)
                request.request().cookie("PHPSESSID", cookies)
                response = request.get()
                    .toString()
            } catch (ignored: Exception) {
            }
        }
        return response
    }
}
