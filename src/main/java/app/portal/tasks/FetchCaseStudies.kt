/*
 * Fetches the page at the client's casesUrl as HTML with the stored PHPSESSID cookie, returning
 * "failed" instead when there is no session or the request throws.
 */
package app.portal.tasks

import org.jsoup.Jsoup

internal class FetchCaseStudies internal constructor(private val instance: PortalClient) {
    operator fun invoke(): String {
        val cookies: String = instance.cookies
        var response = "failed"
        if (cookies != "failed") {
            try {
                val request =
                    Jsoup.connect(instance.casesUrl)
                request.request().cookie("PHPSESSID", cookies)
                response = request.get()
                    .toString()
            } catch (ignored: Exception) {
            }
        }
        return response
    }
}
