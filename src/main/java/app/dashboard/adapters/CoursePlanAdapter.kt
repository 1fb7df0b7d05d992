/*
 * Shows course plan rows as subject cards and opens a plan when one exists. A row element with
 * five cells is read as subject, faculty, dean and plan cells. Any other row after the first is a
 * further faculty row, and its subject comes from the nearest five-cell row above it. A plan
 * counts as present when the plan cell's text contains Download. Its link's href then becomes part
 * of a viewer URL, which a tap opens through launchUrl after a one-time notice; otherwise a tap
 * shows a snackbar on the given view.
 */
package app.dashboard.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.search.adapter.SearchableAdapter
import app.customtab.launchUrl
import com.google.android.material.snackbar.Snackbar
import com.brarelix.we.mms.R

class CoursePlanAdapter(private val snackBarView: View, coursePlans: ArrayList<Any>) :
    SearchableAdapter(coursePlans) {

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        CoursePlanHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_layout_course_plan, parent, false)
        )

    override fun onBindHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val coursePlanHolder = holder as CoursePlanHolder
        val finalPosition = holder.getAdapterPosition()
        val mContext = holder.itemView.context

        // These defaults are kept only for a first row that does not have five cells. In that case
        // the subject stays as cell markup, the info is the second cell's text, and a tap only
        // shows the snackbar.
        var subjectName = getElement(finalPosition).child(1).toString()

        var coursePlanInfo = getElement(finalPosition).child(2).text()
        var url = ""
        var isAvailable = false

        if (getElement(finalPosition).children().size == 5) {
            // This sub-block implements the Primary Subject Logic
            subjectName = getElement(finalPosition).child(1).text()

            val data = "Faculty: ${getElement(finalPosition).child(2).text()}" + "\n" +
                       "Dean: ${getElement(finalPosition).child(3).text()}"

            val coursePlanData = getElement(finalPosition).child(4).text()

            if(!coursePlanData.contains("Download")) {
                coursePlanInfo = "$data\n\nCourse Plan: N/A"
                isAvailable = false
            } else {
                coursePlanInfo = "$data\n\nCourse Plan: Available"
                isAvailable = true
                // The href comes from the first child of the plan cell, so the link must be that
                // cell's first child element.
                url = getElement(finalPosition).child(4).child(0)
                    .attributes().get("href")
            }
        } else if (finalPosition > 0) {
            // This sub-block implements the Secondary Subject Logic: the subject is that of the
            // nearest five-cell row above, past any other faculty rows of the same subject.
            var above = finalPosition - 1
            // Walks upward until it finds a five-cell row. For example, at row 3 with row 2 having
            // three cells and row 1 five, above goes to 2 and then to 1. The walk stops at row 0
            // without checking its size.
            while (above > 0 && getElement(above).children().size != 5) above--
            val parent = try {
                // If reading that row throws, the subject name is taken from two rows up
                // instead.
                getElement(above)
            } catch (npe: Exception) {
                getElement(finalPosition - 2)
            }

            subjectName = parent.child(1).text()

            // In these shorter rows faculty, dean and plan sit at cells 0, 1 and 2, two places
            // earlier than in a five-cell row.
            val data = "Faculty: ${getElement(finalPosition).child(0).text()}" + "\n" +
                       "Dean: ${getElement(finalPosition).child(1).text()}"

            val coursePlanData = getElement(finalPosition).child(2).text()

            if(!coursePlanData.contains("Download")) {
                coursePlanInfo = "$data\n\nCourse Plan: N/A"
                isAvailable = false
            } else {
                coursePlanInfo = "$data\n\nCourse Plan: Available"
                isAvailable = true
                url = getElement(finalPosition).child(2).child(0)
                    .attributes().get("href")
            }

        }

        // The href is treated as a path relative to the portal, so it is appended after the portal
        // base inside the viewer URL.
        if(isAvailable) {
            // Open the portal file through the embedded Google Docs viewer
            url = "https://docs.google.com/gview?embedded=true&url=https://elearn.welingkar.org/adc_new/$url"
            Log.d("MMS", "CoursePlan Url: $url")
        }

        // Drops the Dr. title where it appears inside the subject text shown on the card.
        subjectName = subjectName.replace(" Dr. ", " ")

        coursePlanHolder.subjectText.text = subjectName
        coursePlanHolder.otherInfoText.text = coursePlanInfo

        // The listener captures isAvailable and url as they were at bind time, so each rebind
        // replaces it with the current row's values.
        holder.itemView.setOnClickListener {
            if (isAvailable) {
                val sharedPreferences = mContext.getSharedPreferences("alertCoursePlan", Context.MODE_PRIVATE)

                // The notice keeps showing until Okay is tapped once. Only that button sets
                // isShown and launches, so dismissing the dialog any other way leaves the notice
                // to show again on the next tap.
                if(!sharedPreferences.getBoolean("isShown", false)) {
                    AlertDialog.Builder(mContext).setMessage("If the page doesn't load the notice file, simply tap the menu (three dots) overflow on the toolbar and tap refresh.\n\nThanks.")
                        .setPositiveButton("Okay") { dI, _ ->
                            sharedPreferences.edit().putBoolean("isShown", true).apply()

                            launchUrl(mContext, url)
                            dI.dismiss()
                        }.show()
                } else launchUrl(mContext, url)
            } else {
                Snackbar.make(snackBarView, "No Course Plan available yet...", Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    class CoursePlanHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val subjectText: TextView = itemView.findViewById(R.id.subject)
        val otherInfoText: TextView = itemView.findViewById(R.id.otherInfo)
    }
}
