/*
 * Fetches the portal's timetable page with a stored session cookie, turns it into course rows, and
 * rewrites it into a compact page for display, with a separate connectivity check. An instance
 * reads the cookie from the "userData" preferences and builds page addresses from baseUrl.
 * fetchSchedule returns raw HTML or the "failed" marker, and loadSched parses that into
 * ScheduledCourse lists. The companion's extractRecyclableData and extractSchedule take the same
 * HTML or marker, giving header-less table rows or a restyled HTML document. Part of the
 * companion's work is moved to Dispatchers.IO with withContext.
 */
package app.portal.tasks

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import org.jsoup.nodes.Attributes
import app.portal.tasks.models.ScheduledCourse

class PortalClient(context: Context) {

    /**
     * Assigned once in init from the private "userData" preferences file; cookies reads from it.
     */
    val preferences: SharedPreferences

    /**
     * These addresses are built when the instance is created, so a later change to the portal.url
     * property does not affect an existing instance.
     */
    val dashboardUrl = "$baseUrl/StudentDashboard.php"
    val attendanceUrl = "$baseUrl/adc_new/ds_studattendance.php"
    val coursePlanUrl = "$baseUrl/adc_new/ds_tlp_create_student.php"
    private val timetableUrl = "$baseUrl/adc_new/ds_studtimetable.php"
    val noticesUrl = "$baseUrl/adc_new/ds_stud_notices.php"
    val debarredUrl = "$baseUrl/adc_new/ds_stud_debarred.php"
    val casesUrl = "$baseUrl/CSMS/ds_MyCases.php"

    init {
        preferences = context.getSharedPreferences("userData", Context.MODE_PRIVATE)
    }

    /**
     * Read again on every access; a missing "cookies" key gives the empty default, so the !! only
     * guards the platform type.
     */
    val cookies: String get() = preferences.getString("cookies", "")!!

    /**
     * "failed" works as a marker in both directions. If cookies is "failed" or the request throws,
     * the method returns "failed", which extractRecyclableData checks for.
     */
    fun fetchSchedule(date:String, cookies:String): String {
        var url = timetableUrl
        var schedule = "failed"
        // The date is appended as given, with no encoding, so the caller must pass it in the form
        // the page's date parameter expects.
        if(date.isNotEmpty()) {
            url = "$timetableUrl?date=$date"
        }
        if(cookies != "failed")
        {
            try {
                // The value is sent as the PHPSESSID cookie; get() performs a GET, and toString
                // serializes the whole parsed document, head included.
                schedule = Jsoup.connect(url).cookie("PHPSESSID",cookies).get().toString()
            } catch (e: Exception) {

            }
        }
        return schedule
    }

    /**
     * The timetable page of the date (today for ""), with its rows as one list per timetable table.
     */
    fun loadSched(date: String, cookies: String): Pair<ArrayList<ArrayList<ScheduledCourse>>, String> {
        val html = fetchSchedule(date, cookies)
        val tables = arrayListOf<ArrayList<ScheduledCourse>>()
        // Only elements carrying both classes "table" and "hover" variants named exactly as in the
        // selector are matched; with the marker, tables stays empty and the marker is still
        // returned as the second value.
        if (html != "failed") for (table in Jsoup.parse(html).getElementsByClass("table table-hover")) {
            val courses = arrayListOf<ScheduledCourse>()
            // The header row (#, Time, Subject Name, Faculty Name, Room No, Remark) is skipped.
            for (row in table.select("tr").drop(1)) {
                val cells = row.children().map { it.text() }
                // Rows with fewer than six cells are dropped, and any seventh or later cell is
                // ignored; a three-cell row therefore adds nothing.
                if (cells.size >= 6) courses.add(ScheduledCourse(cells[0], cells[1], cells[2], cells[3], cells[4], cells[5]))
            }
            tables.add(courses)
        }
        // The raw HTML is returned alongside so callers can pass it on without fetching again.
        return Pair(tables, html)
    }

    companion object {

        /** The portal's base address; the system property portal.url points the app elsewhere. */
        val baseUrl: String get() = System.getProperty("portal.url", "https://elearn.welingkar.org")!!

        /**
         * Before Android M this relies on NetworkInfo.isConnected; from M on, the active network
         * must report a cellular or Wi-Fi transport, so a network with neither, such as Ethernet,
         * returns false.
         */
        fun hasInternetConnection(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
                if (activeNetwork != null) {
                    return activeNetwork.isConnected
                }
            } else {
                val activeNetwork = connectivityManager.activeNetwork
                if(activeNetwork != null) {
                    // A network that is gone by now has no capabilities and counts as no connection.
                    val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
                    return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                }
            }
            return false
        }

        /**
         * Returns null for the marker; otherwise the page must contain a "col-xs-12" element
         * holding a "table table-hover" table with at least one child, or the [0] lookups throw.
         * The rows of that table's first child are returned with index 0, the header row, left
         * out, as Element objects typed Any, which SearchableAdapter.getElement casts back.
         */
        suspend fun extractRecyclableData(html: String): ArrayList<Any>? {
            return if (html != "failed") {
                val doc = Jsoup.parse(html)
                val tempDoc = doc.body()
                val rowsOrg = tempDoc.getElementsByClass("col-xs-12")[0]
                    .getElementsByClass("table table-hover")[0]
                    .children()[0]
                    .children()
                val reqData = arrayListOf<Any>()
                withContext(Dispatchers.IO) {
                    for (row in rowsOrg) {
                        if (rowsOrg.indexOf(row) != 0)
                            reqData.add(row)
                    }
                }
                reqData
            } else
                null
        }

        /**
         * The marker is returned unchanged; otherwise the page is rebuilt around its "col-xs-12"
         * elements with mobile styling, and the whole document is returned as a string.
         */
        suspend fun extractSchedule(html: String): String {
            if (html == "failed") return html
            return withContext(Dispatchers.IO) {
                val doc = Jsoup.parse(html)

                // Accessing table elements
                val tables = doc.getElementsByClass("col-xs-12")

                // Adding viewport and styles to the head
                val head = doc.head()
                // Emptying the head drops the page's own links and scripts, so only the viewport
                // tag and style added next apply.
                head.empty()
                head.append("<meta content=\"width=device-width, initial-scale=1, maximum-scale=1\" name=\"viewport\">")
                head.append("<style>\ntd {\n  font-size: 14px;\n  text-align: center;\n}\nth {\n  font-size: 15px;\n}\nbody {\n  font-family: serif;\n}\n</style>")

                // Removing the body class and setting bgcolor leaves the injected style and a
                // light grey background as the page's only body styling.
                val bodyClass = doc.body().attributes()
                bodyClass.remove("class")
                doc.body().attr("bgcolor","#e5e5e5")

                // Removing date-selector and student-information
                tables[0].getElementsByClass("form-group").remove()
                tables[0].getElementsByClass("box-header").remove()

                // Extracting remark and adding it to the table top
                var tempBody = tables[0].getElementsByClass("box-body table-responsive no-padding")

                // For each box, a fieldset child whose legend has grandchildren is removed, and
                // each grandchild's text becomes a purple banner table prepended to the box. For
                // example, legend > b > span "No lectures" yields one banner reading "No
                // lectures". Several grandchildren each prepend, so the last one ends up first.
                for (t in tempBody) {
                    val kids = t.children()
                    for(obj in kids) {
                        if(obj.tagName() == "fieldset") {
                            val kids = obj.children()
                            for (o in kids) {
                                if (o.tagName() == "legend") {
                                    val kids = o.children()
                                    for (o in kids) {
                                        val kid = o.children()
                                        for (o in kid) {
                                            val op = o.text()
                                            obj.remove()
                                            val html1 = "<table border=\"1\" width=\"100%\"><tbody><tr bgcolor=\"#58397C\" height=\"35\"><td colspan=\"6\" align=\"center\" style=\"font-size: 18px; color: #ffffff; font-family: serif\">$op</td></tr></table>"
                                            t.prepend(html1)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Each box's long class is swapped for plain "box-body", and a break is appended
                // to every box that has a following sibling element, spacing boxes apart.
                tempBody = tables[0].getElementsByClass("box-body table-responsive no-padding")
                for(temp in tempBody) {
                    temp.attributes().remove("class")
                    temp.attributes().addAll(Attributes().put("class","box-body"))
                    if (temp.nextElementSibling() != null) temp.append("</br>")
                }

                // Editing basic view of table
                tempBody = tables[0].getElementsByClass("table table-hover")
                for(t in tempBody) {
                    t.attributes().remove("class")
                    // A border and full width replace the look the removed class gave.
                    t.attributes().put("border","1")
                    t.attributes().put("width","100%")
                    // This expects each table's first child to have a first row, whose cells are
                    // then resized. The header cells get fixed widths, and the longer labels are
                    // replaced by short forms.
                    val bodyTemp = t.children()[0].children()[0].children()
                    for(b in bodyTemp) {
                        // The checks are separate ifs on contains, so a cell matching several gets
                        // the last width set; "Subject Name", for example, ends at 20% with text
                        // "Subject".
                        if(b.text().contains("#"))
                            b.attr("width","5%")
                        if(b.text().contains("Time"))
                            b.attr("width","10%")
                        if(b.text().contains("Remark"))
                            b.attr("width","10%")
                        if(b.text().contains("Subject Name")) {
                            b.attr("width","20%")
                            b.text("Subject")
                        }
                        if(b.text().contains("Faculty Name")) {
                            b.attr("width","15%")
                            b.text("Faculty")
                        }
                        if(b.text().contains("Room No")) {
                            b.text("Room")
                            b.attr("width","5%")
                        }
                    }
                }

                // Renovating table top
                val trimmed = doc.body()
                trimmed.empty()
                // All "col-xs-12" elements, not only the first one edited above, are serialized
                // back into the emptied body.
                trimmed.append(tables.toString())

                // Removing unused asset links and loaders
                trimmed.nextElementSiblings().remove()

                // The returned string is the full document, the rebuilt head included.
                doc.toString()
            }
        }
    }
}
