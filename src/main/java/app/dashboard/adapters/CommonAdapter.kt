/*
 * Binds scraped portal table rows into cards for three list kinds chosen by the constructor's
 * viewType, all sharing one layout with a title and a secondary line. For kinds 0 and 2 the bind
 * reads the attachment link in cell 2, derives a file extension for the secondary line and builds
 * a URL for a NoticeClickListener, which shows a one-time hint dialog before opening it. Archives
 * link straight to the file, while other files go through an embedded document viewer. Kind 4
 * instead formats the start date, end date and a title-cased description from cells 2 to 4, and
 * attaches a ReviewClickListener that opens a details screen for the link in cell 5.
 */
package app.dashboard.adapters

import android.content.Context
import android.content.Intent
import android.text.Html
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.customtab.launchUrl
import app.portal.tasks.PortalClient
import app.search.adapter.SearchableAdapter
import com.brarelix.we.mms.R
import com.brarelix.we.mms.activities.AttendanceReviewDetails
import org.jsoup.nodes.Element
import java.util.ArrayList

/**
 * One adapter for several scraped lists; viewType is the list's type: 0 notices, 2 case studies,
 * 4 attendance review.
 */
class CommonAdapter(private val viewType: Int,
                    data: ArrayList<Any>)
    : SearchableAdapter(data) {

    /**
     * This viewType parameter shadows the constructor property and is not read; every row inflates
     * item_layout_common.
     */
    override fun onCreateHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
            = CommonViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_layout_common, parent, false))

    override fun onBindHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder: CommonViewHolder = holder as CommonViewHolder
        val currentposition = viewHolder.getAdapterPosition()

        val context = holder.itemView.context
        val element = getElement(currentposition)

        // Attendance review rows have no attachment link, so the href lookup in cell 2 is skipped
        // for type 4.
        val attachmentUrl: String = if (viewType != 4)
            // Takes the href of the first child element in cell 2; jsoup's get(0) throws if that
            // cell has no child element.
            element.child(2).children().get(0).attributes().get("href")
        else ""
        // MimeTypeMap returns the extension without a dot, e.g. "files/notice.pdf" yields ".pdf",
        // and a link with no extension yields just ".".
        val fileExtension: String = if (viewType != 4)
            ".${MimeTypeMap.getFileExtensionFromUrl(attachmentUrl)}"
        else ""
        var url = ""
        // Outer HTML of cell 1, so kind 0 keeps the cell's own markup and kind 4 wraps it again in
        // strong tags.
        var name: String = element.child(1).toString()
        var date = ""
        when(viewType) {
            0 -> {
                // Notifications Logic
                // Removal of Notice Title Color
                if (name.contains("<font color=\"blue\">"))
                    name = name.replace("<font color=\"blue\">", "")

                // Removal of Scroll Downs
                if (name.contains("</font></b><br>"))
                    name = name.replace("</font></b><br>", "</b><br><br>")

                // Booleanizer
                val isArchive = fileExtension.contains("zip")

                // An href ending in .zip becomes a direct link under the adc_new path; any other
                // file, such as a .pdf, is passed as the url parameter of an embedded viewer link.
                url = if (isArchive)
                    StringBuilder("https://elearn.welingkar.org/adc_new/")
                        .append(attachmentUrl)
                        .toString()
                else
                    StringBuilder("https://docs.google.com/gview?embedded=true&url=")
                        .append("https://elearn.welingkar.org/adc_new/")
                        .append(attachmentUrl)
                        .toString()
            }

            2 -> {
                // Notices Logic
                name = StringBuilder("<b>")
                    .append(element.child(1).children().get(0).text())
                    .append("</b>")
                    .toString()

                /** Removes Faculty info on the Adapter itself.*/
                viewHolder.facultyInfo.visibility = View.GONE

                // Same split as kind 0, but the non-archive link passes the raw href without the
                // adc_new prefix.
                url = if (fileExtension.contains("zip"))
                    StringBuilder("https://elearn.welingkar.org/adc_new/")
                        .append(attachmentUrl)
                        .toString()
                else
                    StringBuilder("https://docs.google.com/gview?embedded=true&url=")
                        .append(attachmentUrl)
                        .toString()
            }

            4 -> {
                var holidayDetails: String

                name = StringBuilder("<strong>")
                    .append(name)
                    .append("</strong>").toString()

                // jsoup's child(4) throws when the row has fewer than five cells, and that case
                // falls back to N/A.
                try {
                    holidayDetails = element.child(4).toString()
                } catch (e: Exception) {
                    holidayDetails = "N/A"
                }

                // Removal of Scroll Downs
                if (holidayDetails.contains("<td>")) {
                    holidayDetails = holidayDetails.replace("<td>", "")
                }

                if (holidayDetails.contains("</td>")) {
                    holidayDetails = holidayDetails.replace("</td>", "")
                }

                // A cell that was only an empty td pair is empty after stripping and also becomes
                // N/A.
                if (holidayDetails.isEmpty()) holidayDetails = "N/A"

                // Cells 2 and 3 are appended as Elements, which gives their outer HTML, so the td
                // tags are stripped from date afterwards.
                date += StringBuilder("<strong>Start Date:</strong> ")
                    .append(element.child(2))
                    .append(',')
                    .append("<br>")
                    .append("<strong>End Date:</strong> ")
                    .append(element.child(3))
                    .append('.')
                    .append("<br>")
                    .append("<br>")
                    .append("<strong>Description:</strong> ")

                // Skipped for any text containing N/A, so the placeholder keeps its capitals.
                if (!holidayDetails.contains("N/A"))
                    // Title-cases in place: the first non-whitespace character after whitespace
                    // goes to titlecase and the rest of each word goes to lowercase, e.g. "PUBLIC
                    // HOLIDAY" becomes "Public Holiday".
                    holidayDetails = String(holidayDetails.toCharArray().apply {
                        // Stays true while the loop is waiting for the start of the next word; it
                        // starts true so the first word is capitalised.
                        var checker = true
                        for ((position, char: Char) in withIndex()) {
                            if (checker) {
                                if (!char.isWhitespace()) {
                                    this[position] = char.titlecaseChar()
                                    checker = false
                                }
                            } else {
                                if (char.isWhitespace()) {
                                    checker = true
                                } else {
                                    this[position] = char.lowercaseChar()
                                }
                            }
                        }
                    })

                date += holidayDetails

                if (date.contains("<td>"))
                    date = date.replace("<td>", "")

                if (date.contains("</td>"))
                    date = date.replace("</td>", "")

                // Kind 4 titles are set to 20sp.
                viewHolder.subjectName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            }
        }

        viewHolder.subjectName.text = Html.fromHtml(name, Html.FROM_HTML_MODE_COMPACT)
        // Kind 4 shows the date block as HTML; other kinds show the format string followed by the
        // extension, e.g. ".pdf".
        viewHolder.facultyInfo.text = if (viewType == 4)
            Html.fromHtml(date, Html.FROM_HTML_MODE_COMPACT)
        else
            String.format("${context.getString(R.string.format)}%s", fileExtension)

        /** This is how we attach the formatted URL to each card! */
        if (viewType == 0 || viewType == 2) viewHolder.itemView.setOnClickListener(
            NoticeClickListener(context, url)
        )

        // Attendance review rows open a review details screen using the link in cell 5.
        if (viewType == 4) viewHolder.itemView.setOnClickListener(
            ReviewClickListener(element, context)
        )
    }

    /**
     * Looks up the title and secondary TextViews once per inflated view.
     */
    open class CommonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val subjectName: TextView = itemView.findViewById(R.id.subjectName)
        val facultyInfo: TextView = itemView.findViewById(R.id.facultyAndAttendancePlaceholder)
    }


    /**
     * Holds the URL built at bind time for one card.
     */
    class NoticeClickListener(val context: Context, val url: String) : View.OnClickListener {

        override fun onClick(view: View) {

            // A private preferences file named alert records, under isShown, whether the hint
            // dialog was accepted.
            val alerterSharedPrefs = context.getSharedPreferences("alert", Context.MODE_PRIVATE)

            if (alerterSharedPrefs.getBoolean("isShown", false)) {

                launchUrl(context, url)

            } else {

                // Only the Okay button stores the flag, so if the dialog is closed any other way
                // it appears again on the next tap.
                AlertDialog.Builder(context)
                    .setMessage(
                        "If the page doesn't load the notice file, simply tap the menu (three dots) overflow on the toolbar and tap refresh.\n" +
                                "" +
                                "\n" +
                                "Thanks."
                    )
                    .setPositiveButton(
                        "Okay"
                    ) { dialog, _ ->
                        alerterSharedPrefs.edit().putBoolean("isShown", true).apply()
                        launchUrl(context, url)
                        dialog.dismiss()
                    }
                    .show()
            }
        }

    }

    /**
     * Keeps the row Element and reads cell 5 only when the card is tapped.
     */
    class ReviewClickListener(val element: Element, val context: Context) : View.OnClickListener {

        override fun onClick(view: View) {
            // Joins PortalClient.baseUrl, the adc_new path and the href of the first child element
            // in cell 5.
            val detailsUrl = StringBuilder("${PortalClient.baseUrl}/adc_new/")
                .append(element.child(5).children().get(0).attributes().get("href"))
                .toString()

            // The details screen receives the URL as the ATTENDANCE_REVIEW_DETAILS_URL extra.
            context.startActivity(
                Intent(context, AttendanceReviewDetails::class.java)
                    .putExtra("ATTENDANCE_REVIEW_DETAILS_URL", detailsUrl)
            )
        }
    }


}
