/*
 * Shows the detail rows for one attendance review, loaded from a URL passed in the intent extras.
 * onCreate sets up the toolbar, observes the view model's detailElements, then asks the view model
 * to load. Each list that arrives replaces the adapter with a new AttendanceDetailsAdapter; a null
 * result shows the retry button, which repeats the load with the same URL. The menu's search view
 * filters the current adapter when a query is submitted. Back and up navigation first collapse an
 * open search and reset the adapter, and only leave the screen on the next press.
 */
package com.brarelix.we.mms.activities

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dashboard.adapters.AttendanceDetailsAdapter
import app.search.adapter.SearchableAdapter
import app.portal.viewmodel.DetailsViewModel
import com.brarelix.we.mms.R
import kotlinx.android.synthetic.main.activity_common.*
import org.jsoup.nodes.Element

class AttendanceReviewDetails : AppCompatActivity(R.layout.activity_common) {

    private var searchView: SearchView? = null
    private lateinit var viewModel: DetailsViewModel
    private var adapter: SearchableAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(DetailsViewModel::class.java)
        // If the URL extra is missing it defaults to an empty string, but the extras bundle itself
        // must be present or the `!!` throws.
        val url = intent.extras!!.getString("ATTENDANCE_REVIEW_DETAILS_URL", "")

        setSupportActionBar(toolbar)
        supportActionBar?.title = "Review Details"
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        progress.setProgressBarColor(
            ContextCompat.getColor(this, R.color.colorAccent)
        )

        // The observer is registered before the first load so that load's result is shown. Because
        // the observer is lifecycle-bound, a value the view model already holds is delivered again
        // when the activity becomes active.
        viewModel.detailElements.observe(this, {
            showElements(it)
        })

        retry.setOnClickListener { loadDetails(url) }
        loadDetails(url)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.search, menu)
        val searchViewItem = menu?.findItem(R.id.action_search)
        val searchViewBar = searchViewItem?.actionView as SearchView

        searchView = searchViewBar
        searchViewBar.maxWidth = Integer.MAX_VALUE
        searchViewBar.queryHint = "Search a subject..."

        // The first tap on a non-empty query only clears the text, and a tap on an empty query
        // collapses the view. Either way the adapter returns to its unfiltered elements; before
        // the first load the adapter is null and the reset does nothing.
        val closeButton = searchViewBar.findViewById(R.id.search_close_btn) as ImageView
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
                // Filtering only happens on submit. onQueryTextChange does no filtering, so typing
                // alone leaves the list unchanged.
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
            // Up closes an open (non-iconified) search first, so leaving the screen takes a second
            // press.
            if (searchView != null && !searchView!!.isIconified) {
                searchView!!.onActionViewCollapsed()
                adapter?.resetElements()
                return true
            }

            finish()
            return true
        }
        // Other menu items are reported as handled without any action.
        return true
    }

    override fun onBackPressed() {
        if (searchView != null && !searchView!!.isIconified) {
            searchView!!.onActionViewCollapsed()
            adapter?.resetElements()
            return
        }
        super.onBackPressed()
    }

    private fun loadDetails(url: String) {
        // The spinner stays visible until the observer receives a result, because loading finishes
        // through the view model's LiveData and not through a return value.
        progress.visibility = View.VISIBLE
        retry.visibility = View.GONE

        viewModel.loadDetails(url)
    }

    private fun showElements(elements: ArrayList<Any>?) {
        Log.d("WeMMS", "onElementsLoaded: $elements")
        // A null list means the load failed. The retry button is shown, and the earlier adapter,
        // if any, stays attached.
        if (elements != null) {
            adapter = AttendanceDetailsAdapter(elements)
            recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            recyclerView.adapter = adapter
            progress.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        } else {
            progress.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            retry.visibility = View.VISIBLE
        }
    }

}
