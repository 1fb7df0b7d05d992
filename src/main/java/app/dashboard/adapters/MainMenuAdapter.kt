/*
 * Builds the dashboard's main menu from a fixed list of strings. Row 0 is a header with the
 * signed-in user's stored details, strings containing # are section dividers, and the rest are
 * tappable entries. getItemViewType sorts positions into these three types, onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder fills them. Tapping an entry
 * checks for a connection through PortalClient and starts CommonActivity with a type code, or
 * ScheduleActivity. When offline it shows a snackbar on the given view instead. The last divider
 * is an HTML credit line that opens a website.
 */
package app.dashboard.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.portal.tasks.PortalClient
import com.google.android.material.snackbar.Snackbar
import com.brarelix.we.mms.R
import com.brarelix.we.mms.activities.CommonActivity
import com.brarelix.we.mms.activities.ScheduleActivity

class MainMenuAdapter(private val snackBarView: View) : RecyclerView.Adapter<ViewHolder>() {
    /**
     * Order matters here. Position 0 must stay the header placeholder, and each entry label must
     * match a branch of the click handler below, or tapping it does nothing.
     */
    val items = ArrayList<Any>()
    init {
        items.add("")
        items.add("#" + "ADC")
        items.add("Schedule")
        items.add("Attendance")
        items.add("Attendance Review")
        items.add("Course Plan")
        items.add("Notices")
        items.add("#Case Central")
        items.add("Case Studies")
        // The final item is HTML; because it is last, it is bound as a link-style line instead of
        // a section header.
        items.add("#<html>" + "Jordan Example" + "<br>" +
                "<a href=\"" + "https://www.sample-coder.example" + "\">" + "#SampleCoder" + "</a>" + "</html>")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // getItemViewType only returns 0, 1 or 2, so the else layout is never chosen, and type 2
        // reaches DummyHolder through the else below.
        val itemView = LayoutInflater.from(parent.context).inflate(
            when (viewType) {
                0 -> R.layout.item_layout_header_data
                1 -> R.layout.item_layout_divider
                2 -> R.layout.item_layout_main
                else -> 0
            }, parent, false
        )

        return when (viewType) {
            0 -> UserInfoHolder(itemView)
            1 -> DividerHolder(itemView)
            else -> DummyHolder(itemView)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> 0
            // Any # in the string, not just a leading one, makes a divider; every current divider
            // string starts with one.
            items[position].toString().contains("#") -> 1
            else -> 2
        }
    }

    override fun getItemCount(): Int = items.size

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val finalPosition = holder.adapterPosition
        val mContext = holder.itemView.context

        when (getItemViewType(finalPosition)) {
            0 -> {
                val userInfoHolder = holder as UserInfoHolder
                val portalClient = PortalClient(context = mContext)

                // Missing keys give empty strings, so a field with no stored value shows an empty
                // label. Only trimester is left nullable.
                val fullName = portalClient.preferences.getString("fullName", "")!!
                val course = portalClient.preferences.getString("program", "")!!
                val trim = portalClient.preferences.getString("trimester", "")
                val batch = portalClient.preferences.getString("batchType", "")!!
                val rollNo = portalClient.preferences.getString("rollNo", "")!!

                val userData = mContext.getSharedPreferences("userData", Context.MODE_PRIVATE)
                // The username is stored Base64-encoded in the userData preferences and is decoded
                // here with default flags into the email shown; a missing value decodes to an
                // empty string.
                val email = String(
                    Base64.decode(
                        userData.getString(
                            "username",
                            ""
                        )!!, Base64.DEFAULT
                    )
                )

                var trimester = ""
                // With no stored trimester the Semester line is left out entirely. For example,
                // trimester 4 gives "Semester : 4," followed by a line break.
                if (!trim.isNullOrEmpty()) trimester = "Semester : $trim,\n"

                userInfoHolder.userInfoText.text = "Name : $fullName,\n" +
                        "Course : ${course},\n" +
                        "Email : ${email},\n" +
                        "\n$trimester" +
                        "Batch : ${batch},\n" +
                        "Roll No : ${rollNo}."
            }
            1 -> {
                val dividerHolder = holder as DividerHolder
                // Only the first # is removed, so the credit item keeps the # inside its link
                // text.
                val divText = items[finalPosition].toString().replaceFirst("#", "")

                dividerHolder.dividerText.text = divText
                // The last row loses both divider lines, is rendered as HTML and opens the website
                // on tap.
                if (finalPosition == (itemCount - 1)) {
                    holder.itemView.findViewById<View>(R.id.dividerOne).visibility = View.GONE
                    holder.itemView.findViewById<View>(R.id.dividerTwo).visibility = View.GONE

                    dividerHolder.dividerText.text = HtmlCompat.fromHtml(divText, HtmlCompat.FROM_HTML_MODE_COMPACT)
                    dividerHolder.dividerText.setOnClickListener(WebsiteClickListener(mContext))
                } else {
                    // Every other divider is a section header drawn in the accent colour, with both
                    // lines and no link, also in a holder that the last row used before.
                    holder.itemView.findViewById<View>(R.id.dividerOne).visibility = View.VISIBLE
                    holder.itemView.findViewById<View>(R.id.dividerTwo).visibility = View.VISIBLE
                    dividerHolder.dividerText.setOnClickListener(null)
                    dividerHolder.dividerText.setTextColor(
                            ContextCompat.getColor(mContext, R.color.colorAccent)
                    )
                }
            }
            2 -> {
                val dummyHolder = holder as DummyHolder
                val dummyText = items[finalPosition].toString()

                dummyHolder.dummyText.text = dummyText
                // The listener switches on the label text, so only labels with a matching branch
                // react to a tap.
                holder.itemView.setOnClickListener {
                    // Fetched on every tap, though only the Schedule branch reads it.
                    val schedulePreferences = mContext.getSharedPreferences("loggedInUserSchedule", Context.MODE_PRIVATE)

                    // Each network entry opens CommonActivity with its own type code: 0 for
                    // Notices, 1 for Attendance, 2 for Case Studies, 3 for Course Plan and 4 for
                    // Attendance Review.
                    when(dummyText) {
                        "Case Studies" -> {
                            if(!PortalClient.hasInternetConnection(mContext)) {
                                showSnackBar("No internet connection detected...")
                            } else mContext.startActivity(createIntent(mContext, 2))
                        }
                        "Schedule" -> {
                            // Schedule alone can open offline, using the schedule cached under
                            // scheduleData. With no cache it shows the same snackbar as the other
                            // entries; online it opens without looking at the cache.
                            if(!PortalClient.hasInternetConnection(mContext)) {
                                val schedule = schedulePreferences.getString("scheduleData", "")!!
                                if(schedule == "") {
                                    showSnackBar("No internet connection detected...")
                                } else mContext.startActivity(Intent(mContext, ScheduleActivity::class.java))
                            } else mContext.startActivity(Intent(mContext, ScheduleActivity::class.java))
                        }
                        "Notices" -> {
                            if(!PortalClient.hasInternetConnection(mContext)) {
                                showSnackBar("No internet connection detected...")
                            } else mContext.startActivity(createIntent(mContext, 0))
                        }
                        "Attendance Review" -> {
                            if(!PortalClient.hasInternetConnection(mContext)) {
                                showSnackBar("No internet connection detected...")
                            } else mContext.startActivity(createIntent(mContext, 4))
                        }
                        "Attendance" -> {
                            if(!PortalClient.hasInternetConnection(mContext)) {
                                showSnackBar("No internet connection detected...")
                            } else mContext.startActivity(createIntent(mContext, 1))
                        }
                        "Course Plan" -> {
                            if(!PortalClient.hasInternetConnection(mContext)) {
                                showSnackBar("No internet connection detected...")
                            } else mContext.startActivity(createIntent(mContext, 3))
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the screen code in the type extra of an explicit intent for CommonActivity.
     */
    private fun createIntent(context: Context, type: Int): Intent {
        return Intent(context, CommonActivity::class.java).putExtra("type", type)
    }

    /**
     * Snackbars attach to the view passed to the constructor, not to the tapped row.
     */
    private fun showSnackBar(text: String) {
        Snackbar.make(snackBarView, text, Snackbar.LENGTH_SHORT).show()
    }

    class DummyHolder(itemView: View) : ViewHolder(itemView) {
        val dummyText: TextView = itemView.findViewById(R.id.dummyText)
    }
    class DividerHolder(itemView: View) : ViewHolder(itemView) {
        val dividerText: TextView = itemView.findViewById(R.id.divider)
    }
    class UserInfoHolder(itemView: View) : ViewHolder(itemView) {
        val userInfoText: TextView = itemView.findViewById(R.id.userInfo)
    }

    /**
     * Opens the credit website with a view intent, using the context captured when the row was
     * bound.
     */
    class WebsiteClickListener(private val mContext: Context) : View.OnClickListener {
        override fun onClick(view: View) {
            mContext.startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://www.sample-coder.example")
                    )
            )
        }
    }
}
