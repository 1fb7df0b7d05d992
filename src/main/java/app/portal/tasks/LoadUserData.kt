/*
 * Scrapes the user's profile fields from the dashboard page, saves each recognised "Label : value"
 * line to shared preferences, then builds a UserDataResult from the stored values. Any exception
 * yields a result with success false and every field empty.
 */
package app.portal.tasks

import app.portal.tasks.models.UserDataResult
import org.jsoup.Jsoup

internal class LoadUserData internal constructor(private val instance: PortalClient) {
    operator fun invoke(): UserDataResult {
        return try {
            // Unlike the Fetch tasks, the cookie is not checked against "failed" here; a bad
            // session surfaces as an exception caught below.
            val cookies = instance.cookies
            val request =
                Jsoup.connect(instance.dashboardUrl)
            request.request().cookie("PHPSESSID", cookies)

            val response = request.get()
            // Indexing [0] throws when no user-header element exists, ending in the failure
            // result; only small tags two levels below it carry the labelled fields.
            val userDetails = response.getElementsByClass("user-header")[0].children()
            for (header in userDetails) {
                for (child in header.children())
                    if (child.tagName() == "small") {
                        // Each field is matched by its label prefix and the text after "Label : "
                        // is stored, e.g. "Roll No : 123" saves "123" under rollNo.
                        if (child.text().startsWith("Name :")) instance.preferences
                            .edit()
                            .putString("fullName", child.text().substringAfter("Name : "))
                            .apply()
                        if (child.text().startsWith("Program :")) instance.preferences
                            .edit()
                            .putString("program", child.text().substringAfter("Program : "))
                            .apply()
                        // only the first character of the trimester is stored
                        if (child.text().startsWith("Trim :")) instance.preferences
                            .edit()
                            .putString("trimester", child.text().substringAfter("Trim : ").subSequence(0, 1).toString())
                            .apply()
                        if (child.text().startsWith("Roll No :")) instance.preferences
                            .edit()
                            .putString("rollNo", child.text().substringAfter("Roll No : "))
                            .apply()
                        if (child.text().startsWith("Batch :")) instance.preferences
                            .edit()
                            .putString("batchType", child.text().substringAfter("Batch : "))
                            .apply()
                    }
            }
            // Values are read back from preferences, so a field absent from this page keeps any
            // value saved by an earlier call, or becomes empty.
            UserDataResult(
                success = true,
                name = instance.preferences.getString("fullName", "")!!,
                program = instance.preferences.getString("program", "")!!,
                trimester = instance.preferences.getString("trimester", ""),
                batchType = instance.preferences.getString("batchType", "")!!,
                rollNo = instance.preferences.getString("rollNo", "")!!,
            )
        } catch (e: java.lang.Exception) {
            UserDataResult(
                success = false,
                name = "",
                program = "",
                trimester = "",
                batchType = "",
                rollNo = "",
            )
        }
    }
}
