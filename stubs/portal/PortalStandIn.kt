/*
 * Stand-in for the college's e-learning portal, which can't be reached from here. A small HTTP
 * server on 127.0.0.1 that builds the portal's pages from students.tsv beside this file, in the
 * shapes that the app's own code sends and parses: Base64 sign-in with a PHPSESSID session, the
 * dashboard, the list pages, the attendance review details and the timetable of a date.
 * Tests and the start command run it in-process and point the app at it with -Dportal.url.
 */
package stubs.portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID

class PortalStandIn private constructor(private val records: List<List<String>>) {

    private val sessions = HashMap<String, String>()
    private var server = serve(0)

    val url = "http://127.0.0.1:${server.address.port}"

    private fun serve(port: Int) = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        start()
    }

    fun stop() = server.stop(0)

    /** Serves again on the same port after a stop, with its sessions kept, as a restarted portal does. */
    fun restart() {
        server = serve(server.address.port)
    }

    private fun recordsOf(kind: String, email: String) = records.filter { it[0] == kind && it[1] == email }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.removePrefix("/")
        val query = exchange.requestURI.rawQuery.orEmpty()
        if (path == "authenticate.php") return authenticate(exchange, query)
        val cookie = exchange.requestHeaders.getFirst("Cookie").orEmpty()
        val email = sessions[Regex("PHPSESSID=([^;]*)").find(cookie)?.groupValues?.get(1)]
        val body = when {
            email == null -> loginPage()
            path == "StudentDashboard.php" -> dashboard(recordsOf("user", email).first())
            path == "adc_new/ds_studattendance.php" -> listPage(attendanceRows(recordsOf("attendance", email)))
            path == "adc_new/ds_stud_debarred.php" -> listPage(recordsOf("review", email).mapIndexed { i, r ->
                row("${i + 1}", r[3], r[4], r[5], r[6], "<a href=\"ds_stud_debarred_details.php?review=${r[2]}\">View</a>")
            })
            path == "adc_new/ds_stud_debarred_details.php" -> listPage(recordsOf("detail", email)
                .filter { it[2] == param(query, "review") }
                .mapIndexed { i, r ->
                    // The attended count is marked red when it is below the minimum.
                    val attended = if (r[6].toInt() < r[5].toInt()) "<td bgcolor=\"red\">${r[6]}</td>" else "<td>${r[6]}</td>"
                    "<tr><td>${i + 1}</td><td>${r[3]}</td><td>${r[4]}</td><td>${r[5]}</td>$attended<td>${r[7]}</td></tr>"
                })
            path == "adc_new/ds_tlp_create_student.php" -> listPage(coursePlanRows(recordsOf("courseplan", email)))
            path == "adc_new/ds_stud_notices.php" -> listPage(recordsOf("notice", email).mapIndexed { i, r ->
                row("${i + 1}", "<b><font color=\"blue\">${r[2]}</font></b><br>${r[3]}", "<a href=\"uploads/${r[4]}\">Download</a>")
            })
            path == "CSMS/ds_MyCases.php" -> listPage(recordsOf("case", email).mapIndexed { i, r ->
                row("${i + 1}", "<b>${r[2]}</b>", "<a href=\"uploads/${r[3]}\">Open</a>")
            }.ifEmpty { listOf("<tr><td colspan=\"3\">No cases scheduled</td></tr>") })
            path == "adc_new/ds_studtimetable.php" -> timetable(email, param(query, "date"))
            else -> return send(exchange, 404, "<html><body>Not found</body></html>")
        }
        send(exchange, 200, body)
    }

    /** The three values arrive Base64-encoded in a form, posted or in the query, as PHP's $_REQUEST reads them. */
    private fun authenticate(exchange: HttpExchange, query: String) {
        val form = query + "&" + String(exchange.requestBody.readBytes())
        fun decoded(key: String) = try {
            String(Base64.getMimeDecoder().decode(param(form, key).orEmpty()))
        } catch (e: IllegalArgumentException) {
            ""
        }
        val user = records.find {
            it[0] == "user" && it[1] == decoded("username1") && it[2] == decoded("password1") && it[3] == decoded("campus1")
        }
        if (user == null) {
            exchange.responseHeaders.add("Location", "/index.php?error=1")
        } else {
            val id = UUID.randomUUID().toString().replace("-", "")
            sessions[id] = user[1]
            exchange.responseHeaders.add("Set-Cookie", "PHPSESSID=$id; path=/")
            exchange.responseHeaders.add("Location", "/StudentDashboard.php")
        }
        exchange.sendResponseHeaders(302, -1)
    }

    private fun param(query: String, key: String) = query.split('&')
        .find { it.substringBefore('=') == key }
        ?.let { URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun send(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/html; charset=UTF-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun page(content: String) = "<html><head><title>Portal</title><link rel=\"stylesheet\" href=\"/css/portal.css\"></head>" +
        "<body class=\"skin-blue\">$content</body></html>"

    private fun loginPage() = page("<form action=\"authenticate.php\"><input name=\"username1\"><input name=\"password1\" type=\"password\"></form>")

    private fun dashboard(user: List<String>) = page(
        "<div class=\"user-header\"><p><small>Name : ${user[4]}</small><small>Program : ${user[5]}</small>" +
            "<small>Trim : ${user[6]}</small><small>Roll No : ${user[7]}</small><small>Batch : ${user[8]}</small></p></div>"
    )

    private fun row(vararg cells: String) = cells.joinToString("", "<tr>", "</tr>") { "<td>$it</td>" }

    /** A table with its header row first, as the portal's list pages have it. */
    private fun listPage(rows: List<String>) = page(
        "<div class=\"col-xs-12\"><table class=\"table table-hover\"><tr><th>Sr</th><th>Details</th></tr>" +
            rows.joinToString("") + "</table></div>"
    )

    /** A record with an empty subject continues the subject above it, without its number and subject cells. */
    private fun attendanceRows(rows: List<List<String>>): List<String> {
        var number = 0
        return rows.map { r ->
            val counts = r.drop(4).toTypedArray()
            if (r[2].isEmpty()) row(r[3], *counts) else row("${++number}", r[2], r[3], *counts)
        }
    }

    private fun coursePlanRows(rows: List<List<String>>): List<String> {
        var number = 0
        return rows.map { r ->
            val plan = if (r[5].isEmpty()) "Not Uploaded" else "<a href=\"uploads/${r[5]}\">Download</a>"
            if (r[2].isEmpty()) row(r[3], r[4], plan) else row("${++number}", r[2], r[3], r[4], plan)
        }
    }

    /** The sessions of the date's weekday (today without a date), one box-body a block. */
    private fun timetable(email: String, date: String?): String {
        val day = if (date == null) LocalDate.now() else LocalDate.parse(date, DateTimeFormatter.ofPattern("M/d/yyyy"))
        val sessions = recordsOf("session", email).filter { it[2] == day.dayOfWeek.name }
        val blocks = sessions.groupBy { it[3] }.map { (remark, rows) ->
            "<div class=\"box-body table-responsive no-padding\"><fieldset><legend><b><font>$remark</font></b></legend></fieldset>" +
                "<table class=\"table table-hover\"><tr><th>#</th><th>Time</th><th>Subject Name</th><th>Faculty Name</th><th>Room No</th><th>Remark</th></tr>" +
                rows.mapIndexed { i, r -> row("${i + 1}", r[4], r[5], r[6], r[7], r[8]) }.joinToString("") + "</table></div>"
        }
        val user = recordsOf("user", email).first()
        return page(
            "<div class=\"col-xs-12\"><div class=\"form-group\"><input name=\"date\" value=\"${day.format(DateTimeFormatter.ofPattern("M/d/yyyy"))}\"></div>" +
                "<div class=\"box-header\">${user[4]} (${user[7]})</div>${blocks.joinToString("")}</div>"
        )
    }

    companion object {
        /** Starts a stand-in on a free port with the data of students.tsv. */
        fun start(): PortalStandIn {
            val text = PortalStandIn::class.java.getResource("/portal/students.tsv")!!.readText()
            return PortalStandIn(text.lines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('\t') })
        }
    }
}
