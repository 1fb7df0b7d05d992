/*
 * Runs one list screen for several pages, chosen by the integer "type" extra: it sets the title,
 * what the view model loads and which adapter shows the rows. Rows arrive through the view model's
 * elements LiveData after loadData(type). A null value shows the retry button, which reloads the
 * same type. Search in the toolbar filters the current adapter only on submit, and back or up
 * collapses an open search before leaving. The activity also binds a Custom Tabs service
 * connection in onStart and unbinds it in onDestroy.
 */
package com.brarelix.we.mms.activities

import android.graphics.Typeface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.browser.customtabs.CustomTabsClient
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dashboard.adapters.AttendanceAdapter
import app.dashboard.adapters.CommonAdapter
import app.dashboard.adapters.CoursePlanAdapter
import app.search.adapter.SearchableAdapter
import app.portal.viewmodel.DetailsViewModel
import app.customtab.CustomTabsConnection
import com.brarelix.we.mms.R
import kotlinx.android.synthetic.main.activity_common.*
import org.jsoup.nodes.Element

class CommonActivity : AppCompatActivity(R.layout.activity_common) {

    /**
     * Values 0 to 4 each get a title below; any other value keeps whatever title the toolbar
     * already has but is still passed to loadData and CommonAdapter.
     */
    private var type = 0
    private var adapter: SearchableAdapter? = null
    private var searchView: SearchView? = null
    private lateinit var viewModel: DetailsViewModel
    private val customTabsConnection = CustomTabsConnection()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(DetailsViewModel::class.java)

        // A missing "type" extra falls back to 1 (Attendance), but the extras bundle itself must
        // exist or the `!!` throws.
        type = intent.extras!!.getInt("type", 1)

        when (type) {
            0 -> toolbar.title = "Notices"                  // Notices Page
            1 -> toolbar.title = "Attendance"               // Attendance Page
            2 -> toolbar.title = "Case Studies"             // Case Studies Page
            3 -> toolbar.title = "Course Plan"              // Course Plan Page
            4 -> toolbar.title = "Attendance Review"        // Attendance Review Page
        }

        setSupportActionBar(toolbar)
        (toolbar.getChildAt(0) as TextView).typeface = Typeface.SERIF
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        progress.setProgressBarColor(
            ContextCompat.getColor(this, R.color.colorAccent)
        )

        // Each emission builds a fresh adapter, so an active search filter is not carried over to
        // newly loaded data.
        viewModel.elements.observe(this, {
            if (it != null) {
                // An empty list (no rows beside the header) has no first element.
                val item = it.firstOrNull() as Element?
                adapter = when {
                    type == 1 -> AttendanceAdapter(it)
                    type == 3 -> CoursePlanAdapter(linear, it)
                    // A Case Studies page whose first element's text contains "No cases scheduled"
                    // shows the empty view instead of a list. An empty list gives a null item, the
                    // safe call yields null, null == true is false, and the list falls through to
                    // CommonAdapter. Types 0, 4 and type 2 pages with real rows also use
                    // CommonAdapter.
                    type == 2 && item?.toString()?.contains("No cases scheduled") == true -> {
                        emptyView.visibility = View.VISIBLE
                        // The adapter stays null here, so the RecyclerView is cleared and the
                        // search filter and reset calls do nothing.
                        null
                    }
                    else -> CommonAdapter(type, it)
                }

                recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                recyclerView.adapter = adapter
                progress.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            } else {
                // On a failed load the spinner is replaced by the retry button; the previous
                // adapter, if any, stays attached.
                progress.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
                retry.visibility = View.VISIBLE
            }
        })

        retry.setOnClickListener { loadData(type) }
        loadData(type)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.search, menu)
        val searchViewItem = menu?.findItem(R.id.action_search)
        val searchViewBar = searchViewItem?.actionView as SearchView

        searchView = searchViewBar
        searchViewBar.maxWidth = Integer.MAX_VALUE
        searchViewBar.queryHint = "Search a subject..."

        val closeButton = searchViewBar.findViewById(R.id.search_close_btn) as ImageView
        // The first tap clears a non-empty query and a tap on an empty query collapses the search.
        // Both paths restore the adapter's unfiltered rows.
        closeButton.setOnClickListener {
            val ed = searchView!!.query
            // Clearing the Query
            if (ed.isEmpty()) {
                searchView!!.onActionViewCollapsed()
            } else {
                searchView!!.setQuery("", false)
            }
            // Resetting the SearchableAdapter's elements
            adapter?.resetElements()
        }

        searchViewBar.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false from both listener methods leaves the SearchView's default
                // handling in place. Filtering happens only here, on submit, not while typing.
                adapter?.filter?.filter(query)
                searchView!!.clearFocus()
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                return false
            }

        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            // Up collapses an open search instead of finishing, mirroring onBackPressed, so the
            // unfiltered list is restored before the screen can close.
            if (searchView != null && !searchView!!.isIconified) {
                searchView!!.onActionViewCollapsed()
                adapter?.resetElements()
                return true
            }

            finish()
            return true
        }
        return true
    }

    override fun onStart() {
        super.onStart()

        // The service is bound to Chrome's package through the same customTabsConnection that
        // onDestroy unbinds, so that field must stay the one instance for the whole activity.
        val customTabsPackage = "com.android.chrome"
        CustomTabsClient.bindCustomTabsService(this, customTabsPackage, customTabsConnection)
    }

    override fun onBackPressed() {
        if (searchView != null && !searchView!!.isIconified) {
            searchView!!.onActionViewCollapsed()
            adapter?.resetElements()
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        unbindService(customTabsConnection)
    }

    private fun loadData(type: Int) {
        // Showing the spinner and hiding retry here makes each retry tap look like a fresh load
        // until the observer hides the spinner again.
        progress.visibility = View.VISIBLE
        retry.visibility = View.GONE

        viewModel.loadData(type)
    }

}
