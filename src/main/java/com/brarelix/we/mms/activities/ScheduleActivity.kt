/*
 * Shows a schedule as HTML in a WebView, fed by DetailsViewModel's scheduleResult LiveData. The
 * observer loads the HTML, shows a retry button on failure, and shows the dated_schedule FAB only
 * after an online success. The FAB opens a date picker that fetches the schedule for the chosen
 * day, and the retry button fetches the current schedule again; both reset the screen to loading
 * first. A local isOffline flag, written by the observer and read by the scroll callback, stops
 * scrolling from showing the FAB for offline content. A one-time alert explains offline viewing,
 * remembered through "scheduleAlert", which MainActivity's sign-out clears.
 */
package com.brarelix.we.mms.activities

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.DatePicker
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.snackbar.Snackbar
import com.brarelix.we.mms.R
import com.brarelix.we.mms.utilities.ui.ShitWebView

import app.schedule.view.FabShowRunnable
import app.portal.viewmodel.DetailsViewModel
import app.portal.viewmodel.model.ScheduleResult

import kotlinx.android.synthetic.main.activity_schedule.*

import java.util.Calendar
import java.util.Date

class ScheduleActivity : AppCompatActivity(R.layout.activity_schedule) {

    /**
     * What FabShowRunnable is handed: the activity whose FAB it shows.
     */
    interface FabVisibilityCallback {
        /**
         * The observer supplies this through a getter returning the enclosing activity, so
         * FabShowRunnable gets the activity without holding it directly.
         */
        val activity: ScheduleActivity
    }

    /**
     * Sets "isShown" so the check in onCreate skips the offline-viewing alert from then on.
     */
    private class ShownFlagClickListener(private val preferences: SharedPreferences) :
        DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, which: Int) {
            preferences.edit().putBoolean("isShown", true).apply()
            di.dismiss()
        }
    }

    /**
     * Used by both the date picker and retry to return the screen to its loading state before a
     * new fetch.
     */
    private fun showLoading(activity: ScheduleActivity) {
        activity.dated_schedule.hide()
        activity.web.visibility = View.GONE
        activity.progress.visibility = View.VISIBLE
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // Toolbar, Back Button and Toolbar Title Setup
        toolbar.title = "Schedule"
        setSupportActionBar(toolbar)

        // The first child of the toolbar is its title view
        (toolbar.getChildAt(0) as TextView).typeface = Typeface.SERIF

        // Back Button
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Stays hidden until an online load succeeds and FabShowRunnable runs.
        dated_schedule.hide()

        val viewModel = ViewModelProvider(this).get(DetailsViewModel::class.java)
        // Captured by both the observer and the scroll callback; the last result decides whether
        // scrolling may show the FAB.
        var isOffline = false

        viewModel.scheduleResult.observe(this, object : Observer<ScheduleResult>, FabVisibilityCallback {
            override val activity get() = this@ScheduleActivity
            override fun onChanged(result: ScheduleResult) {
                // Destructured: the first component is the HTML, the second tells whether it came
                // from offline storage.
                val (schedule, isResponseOffline) = result
                isOffline = isResponseOffline

                if (isOffline) {
                    Snackbar.make(coordinator, "Offline...", Snackbar.LENGTH_SHORT).show()
                    // Offline content is displayed, but the FAB is not scheduled, so no dated
                    // fetch is offered.
                    web.loadDataWithBaseURL(null, schedule, "text/html", "utf-8", null)
                } else {
                    // The string "failed" marks a failed fetch, not HTML to display.
                    if (schedule != "failed") {
                        // If the Schedule got successfully loaded, load the webView
                        web.loadDataWithBaseURL(null, schedule, "text/html", "utf-8", null)

                        val handler = Handler()
                        // The observer is passed as the callback, so the runnable reaches the
                        // activity through it 500 ms later.
                        handler.postDelayed(FabShowRunnable(this), 500)
                    } else {
                        // Hides both the page and the spinner and leaves only retry visible.
                        web.visibility = View.GONE
                        progress.visibility = View.GONE
                        retry.visibility = View.VISIBLE
                    }
                }
            }
        })

        // WebView settings
        web.settings.javaScriptEnabled = true
        // Together with the wide viewport, the page is scaled to fit the screen width.
        web.settings.loadWithOverviewMode = true
        web.settings.useWideViewPort = true

        // Hide the scroll bars
        web.isVerticalScrollBarEnabled = false
        web.isHorizontalScrollBarEnabled = false

        // Set Progress Bar(Circular) Color
        progress.setProgressBarColor(
            ContextCompat.getColor(
                this@ScheduleActivity,
                R.color.colorAccent
            )
        )

        val preferences = getSharedPreferences("scheduleAlert", Context.MODE_PRIVATE)
        if (!preferences.getBoolean("isShown", false)) {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.apply {
                // Only the button can close it, so the flag is always set once the alert is
                // dismissed.
                setCancelable(
                    false) // Can't be dismissed with back or by touching outside.
                setMessage("Once the schedule is loaded successfully, it can be viewed offline too..\nJust don't forget to refresh the schedule once a day to have the latest updates.\n\nThanks.")
                setPositiveButton("Cool.", ShownFlagClickListener(preferences))
            }
            dialogBuilder.show()
        }

        // Show/hide the FAB as per the scroll state
        web.setOnScrollChangedCallback(object : ShitWebView.OnScrollChangedCallback() {
            override fun onScrollChanged(
                view: ShitWebView,
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int
            ) {
                // Scrolling down below the top hides the FAB, and scrolling up shows it if hidden;
                // offline content never triggers either.
                if (!isOffline) {
                    if (scrollY > oldScrollY && scrollY > 0) dated_schedule.hide()
                    if (scrollY < oldScrollY) if (!dated_schedule.isShown) dated_schedule.show()
                }
            }
        })

        // Switch visibility between the Progress Bar and the WebView
        web.webViewClient = object : WebViewClient() {
            // The 500 ms delay keeps the spinner up briefly before the page is revealed.
            override fun onPageFinished(wv: WebView?, page: String?) {
                val handler = Handler()
                handler.postDelayed(
                    {
                        progress.visibility = View.GONE
                        wv?.visibility = View.VISIBLE
                    }, 500
                )
            }

            // Each new load hides the page behind the spinner until onPageFinished swaps them
            // back.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progress.visibility = View.VISIBLE
                view?.visibility = View.GONE
            }

            // A resource error hides the page and offers retry.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                view?.visibility = View.GONE
                retry.visibility = View.VISIBLE
            }
        }

        // Called after the observer and WebView setup are in place, so the first result is handled
        // and rendered.
        viewModel.fetchSchedule()


        // Setting up Date Picker Dialog
        dated_schedule.setOnClickListener {
            // When it was clicked
            val cal = Calendar.getInstance()
            // The picker opens on today's date.
            val year = cal.get(Calendar.YEAR)
            val month = cal.get(Calendar.MONTH)
            val day = cal.get(Calendar.DAY_OF_MONTH)

            val datePickerDialog = DatePickerDialog(this, object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(datePicker: DatePicker, selectedYear: Int, selectedMonth: Int, selectedDay: Int) {
                    showLoading(this@ScheduleActivity)
                    // Calendar months start at 0, hence +1; %2F is an encoded slash, so month
                    // index 0 and day 7 give "1%2F7%2F" followed by the year.
                    val selectedDate = "${selectedMonth + 1}%2F$selectedDay%2F$selectedYear"
                    viewModel.fetchDatedSchedule(selectedDate)
                }
            }, year, month, day)
            // Caps the picker at the current moment, so future days cannot be chosen.
            datePickerDialog.datePicker.maxDate = Date().time
            datePickerDialog.show()
        }

        // Retry loads the schedule again once the fetch or the page failed.
        retry.setOnClickListener {
            // The retry button hides itself before the spinner shows, so a repeated failure shows
            // it again.
            retry.visibility = View.GONE
            showLoading(this@ScheduleActivity)
            viewModel.fetchSchedule()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow closes this screen and returns to the previous one.
            android.R.id.home -> {
                // When user taps the back button from activity
                finish()
            }
        }
        // Reports every item as handled, whether or not it matched.
        return true
    }
}
