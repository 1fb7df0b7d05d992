/*
 * Fetches the notices page as HTML with the stored PHPSESSID cookie, returning "failed" when there
 * is no session or the request throws.
 */
package app.portal.tasks

import org.jsoup.Jsoup

internal class FetchNotices internal constructor(private val instance: PortalClient) {
    operator fun invoke(): String {
        val cookies: String = instance.cookies
        var response = "failed"
        if (cookies != "failed") {
            try {
                val request = Jsoup.connect(instance.noticesUrl)
                request.request().cookie("PHPSESSID", cookies)
                response = request.get().toString()
            } catch (ignored: Exception) {
            }
        }
        return response
    }
}
