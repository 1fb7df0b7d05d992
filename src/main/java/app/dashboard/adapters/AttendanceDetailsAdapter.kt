/*
 * Binds each attendance row to a card. The adapter reads cells 1 to 5 of the row element at the
 * bound position as subject, lectures, minimum, attended and approved leaves. It turns their HTML
 * into plain numbers, zero-pads them and sets the four text views held by AttendanceHolder. A
 * red-background cell in the attended column marks the subject as low, which adds a red note under
 * the leaves line.
 */
package app.dashboard.adapters

import android.annotation.SuppressLint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import app.search.adapter.SearchableAdapter
import com.brarelix.we.mms.R

class AttendanceDetailsAdapter(subjectList: ArrayList<Any>) : SearchableAdapter(subjectList) {

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        AttendanceHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_layout_attendance_details, parent, false)
        )

    @SuppressLint("SetTextI18n")
    override fun onBindHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val attendanceHolder = holder as AttendanceHolder
        // All five cells below are read from the element at the holder's adapter position, not
        // from the position parameter.
        val finalPosition = holder.getAdapterPosition()

        val subjectName = getElement(finalPosition).child(1).toString()
        val lectureInfo = getElement(finalPosition).child(2).toString()
        val minPercent = getElement(finalPosition).child(3).toString()
        // Cells are taken as markup rather than text, so the red-background tag can be found below
        // and the HTML parsed afterwards.
        var attendedData = getElement(finalPosition).child(4).toString()
        var approvedLeaves = getElement(finalPosition).child(5).toString()

        // To check if the subject is below min
        val isCritical = attendedData.contains("<td bgcolor=\"red\">")
        Log.d("WeMMS", "onBindHolder: $attendedData")

        val attPercent = HtmlCompat.fromHtml(attendedData,
                HtmlCompat.FROM_HTML_MODE_COMPACT).toString()
        val totLec = HtmlCompat.fromHtml(lectureInfo,
                HtmlCompat.FROM_HTML_MODE_COMPACT).toString()
        val minPer = HtmlCompat.fromHtml(minPercent,
                HtmlCompat.FROM_HTML_MODE_COMPACT).toString()

        // A number under ten gets a leading zero so the three values line up. For example "7"
        // becomes "07", while "75" is kept as it is.
        val attended = if(attPercent.toInt() < 10) "0$attPercent" else attPercent

        // Joins lectures, minimum and attended with <br> so they sit on three lines beside the
        // three labels set below. For example 40, 75 and 07 give "40<br>75<br>07".
        val completeInfo = "${(if (totLec.toInt() < 10) "0$totLec" else totLec)}<br>" +
                "${(if (minPer.toInt() < 10) "0$minPer" else minPer)}<br>" + attended

        if(approvedLeaves.contains("<br>")) approvedLeaves = approvedLeaves.replace("<br>", "")
        // An empty leaves cell, judged by its text and not its markup, shows N/A instead,
        // overriding the cleaned markup.
        if(getElement(finalPosition).child(5).text().isEmpty()) approvedLeaves = "N/A"

        attendanceHolder.subjectNameText.text = HtmlCompat.fromHtml(subjectName,
                HtmlCompat.FROM_HTML_MODE_COMPACT)
        attendanceHolder.lecturesInfoText.text = "Lectures Taken: \nMinimun Req: \nAttended By Me: "
        attendanceHolder.attendanceText.text = HtmlCompat.fromHtml(completeInfo,
                HtmlCompat.FROM_HTML_MODE_COMPACT)

        // Both variants open with a line break, and only critical rows add the red low-attendance
        // line.
        val leavesText: String = if(isCritical) {
            "<br>" +
            "<strong>Leaves Approved:</strong> $approvedLeaves" + "<br>" +
            "<strong><font color=\"red\">(Low Attendance)</font></strong>"
        } else "<br>" +
                "<strong>Leaves Approved:</strong> $approvedLeaves"

        attendanceHolder.leavesInfoText.text = HtmlCompat.fromHtml(leavesText,
                HtmlCompat.FROM_HTML_MODE_COMPACT)
    }

    /**
     * Looks up the four text views once per inflated row, so binding only has to set text.
     */
    open class AttendanceHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val subjectNameText: TextView = itemView.findViewById(R.id.subjectName)
        val lecturesInfoText: TextView = itemView.findViewById(R.id.lecturesInfo)
        val attendanceText: TextView = itemView.findViewById(R.id.attendance_data)
        val leavesInfoText: TextView = itemView.findViewById(R.id.leavesInfo)
    }
}
