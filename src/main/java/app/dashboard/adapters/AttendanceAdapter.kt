/*
 * Binds scraped attendance table rows into cards with a subject title, a column of labels and a
 * bold column of session counts. Each row is a jsoup Element fetched by position with getElement
 * and read by cell index. Rows come in two shapes: a row whose cell 1 is a number holds faculty
 * plus three counts and borrows its subject from a row above it, while any other row holds
 * subject, faculty and counts in cells 1 to 5. Counts below ten get a leading zero so the column
 * reads evenly.
 */
package app.dashboard.adapters

import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.search.adapter.SearchableAdapter
import com.brarelix.we.mms.R
import org.jsoup.nodes.Element
import java.util.ArrayList

class AttendanceAdapter(data: ArrayList<Any>)
    : SearchableAdapter(data) {

    /**
     * Every row inflates item_layout_attendance; the viewType argument is not read.
     */
    override fun onCreateHolder(parent: ViewGroup, viewType: Int)
            : RecyclerView.ViewHolder = AttendanceViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_layout_attendance, parent, false)
    )

    override fun onBindHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder: AttendanceViewHolder = holder as AttendanceViewHolder
        // The holder's adapter position, not the position argument, drives every getElement lookup
        // below, including the rows above.
        val currentposition = viewHolder.getAdapterPosition()

        val context = holder.itemView.context
        val element = getElement(currentposition)

        // Outer HTML of cell 1 rather than its text, so Html.fromHtml later renders any markup in
        // it; counts-only rows replace it with plain header text.
        var subject = element.child(1).toString()
        val faculty: String
        var attendanceData: String = ""

        // Chooses the row shape: a cell 1 such as "12" parses as an Int and marks a counts-only
        // row, while subject text does not.
        val hasInteger = element.child(1).text().toIntOrNull() != null

        if (hasInteger) {
            // Row 0 has nothing above it, so a counts-only row at the top keeps its own cell 1
            // HTML as the subject.
            if (currentposition > 0) {
                // If getElement throws for the row directly above, the lookup moves one row
                // further up.
                val upper: Element = try {
                    getElement(currentposition - 1)
                } catch (e: Exception) {
                    getElement(currentposition - 2)
                }
                var header = upper.child(1).text()
                // When the row above is also counts-only, its cell 1 is a number too, so the
                // header comes from one more row up; no deeper levels are checked.
                if (header.toIntOrNull() != null) {
                    val moreUpper: Element = try {
                        getElement(currentposition - 2)
                    } catch (e: Exception) {
                        getElement(currentposition - 3)
                    }
                    header = moreUpper.child(1).text()
                }
                subject = header
            }
            // Counts-only rows keep the faculty name in cell 0, because cells 1 to 3 hold the
            // counts.
            faculty = StringBuilder("Faculty: ")
                    .append(element.child(0).text())
                    .toString()

        } else {
            faculty = StringBuilder("Faculty: ")
                    .append(element.child(2).text())
                    .toString()
        }

        // Label column: the faculty line and a blank line come first, which the values string
        // mirrors with two leading line breaks so each count sits on the same line as its label.
        val facultyText = faculty + "\n\nTotal Sessions:\nConducted Sessions:\nAttended Sessions:"

        viewHolder.subjectName.text =
                Html.fromHtml(subject, Html.FROM_HTML_MODE_COMPACT)

        viewHolder.facultyInfo.text = facultyText

        if (hasInteger) {
            var totalSessions = element.child(1).text()
            var conductedSessions = element.child(2).text()
            var attendedSessions = element.child(3).text()

            // Adds a leading zero for 0 to 9, e.g. "7" becomes "07" while "12" stays as it is.
            if (totalSessions.toInt() in 0..9) totalSessions = "0$totalSessions"
            if (conductedSessions.toInt() in 0..9) conductedSessions = "0$conductedSessions"

            // Pad a single-digit attended count that is followed by a bracketed value
            if (attendedSessions.contains(" (")) {
                // True only when the leading count is one digit: for "5 (50%)" the first character
                // and the trimmed first two both parse to 5, so it becomes "05 (50%)"; for "12
                // (40%)" the first two parse to 12 and nothing changes.
                val isTwoDigits = if (attendedSessions.substring(0, 1).trim().toInt() in 0..9) {
                    attendedSessions.substring(0, 2).trim().toInt() in 0..9
                } else false

                if (isTwoDigits) {
                    attendedSessions = "0$attendedSessions"
                }

            } else {
                if (attendedSessions.toInt() in 0..9) attendedSessions = "0$attendedSessions"
            }

            attendanceData += "\n\n$totalSessions" + "\n" +
                    "$conductedSessions" + "\n" +
                    attendedSessions

            val attendanceDataSpannable: Spannable = SpannableString(attendanceData)
            // Bold covers the whole values string, blank lines included.
            attendanceDataSpannable.setSpan(StyleSpan(Typeface.BOLD), 0, attendanceData.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            val spannableBuilder: SpannableStringBuilder = SpannableStringBuilder()
                    .append(attendanceDataSpannable)
            viewHolder.attendanceData.text = spannableBuilder

        } else {
            // Any exception in a full row, such as a missing cell or a count that does not parse,
            // replaces the card text with the no_info_provided string.
            try {
                // A row whose subject HTML mentions both Sticky and Floor shows only the faculty
                // line, with no session labels or values.
                if (subject.contains("Sticky") && subject.contains("Floor")) {
                    viewHolder.facultyInfo.text = faculty
                    viewHolder.attendanceData.text = ""
                } else {
                    // Full rows keep the total, conducted and attended counts in cells 3, 4 and 5
                    // and pad them the same way as counts-only rows.
                    var totalSessions = element.child(3).text()
                    var conductedSessions = element.child(4).text()
                    var attendedSessions = element.child(5).text()

                    if (totalSessions.toInt() in 0..9) totalSessions = "0$totalSessions"
                    if (conductedSessions.toInt() in 0..9) conductedSessions = "0$conductedSessions"

                    // Pad a single-digit attended count that is followed by a bracketed value
                    if (attendedSessions.contains(" (")) {
                        val isTwoDigits = if (attendedSessions.substring(0, 1).trim().toInt() in 0..9) {
                            attendedSessions.substring(0, 2).trim().toInt() in 0..9
                        } else false

                        if (isTwoDigits) {
                            attendedSessions = "0$attendedSessions"
                        }

                    } else {
                        if (attendedSessions.toInt() in 0..9) attendedSessions = "0$attendedSessions"
                    }

                    attendanceData += "\n\n$totalSessions" + "\n" +
                            "$conductedSessions" + "\n" +
                            attendedSessions

                    val attendanceDataSpannable: Spannable = SpannableString(attendanceData)
                    attendanceDataSpannable.setSpan(StyleSpan(Typeface.BOLD), 0, attendanceData.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                    val spannableBuilder: SpannableStringBuilder = SpannableStringBuilder()
                            .append(attendanceDataSpannable)
                    viewHolder.attendanceData.text = spannableBuilder
                }
            } catch (e: Exception) {
                // Logs the exception together with the faculty text to help identify the row that
                // failed.
                Log.d("WeSchool", "Exception: $e, \nData: $faculty")
                viewHolder.facultyInfo.text = context.getString(R.string.no_info_provided)
                viewHolder.attendanceData.text = ""
            }
        }
    }

    /**
     * Looks up the three TextViews once per inflated view, so binding does not search the view
     * tree again.
     */
    open class AttendanceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val subjectName: TextView = itemView.findViewById(R.id.subjectName)
        val facultyInfo: TextView = itemView.findViewById(R.id.facultyAndAttendancePlaceholder)
        val attendanceData: TextView = itemView.findViewById(R.id.attendance_data)
    }
}
