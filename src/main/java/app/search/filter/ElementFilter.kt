package app.search.filter

import android.annotation.SuppressLint
import android.util.Log
import android.widget.Filter
import androidx.recyclerview.widget.RecyclerView
import app.dashboard.adapters.AttendanceAdapter
import app.dashboard.adapters.AttendanceDetailsAdapter
import app.dashboard.adapters.CommonAdapter
import app.dashboard.adapters.CoursePlanAdapter
import org.jsoup.nodes.Element
import java.util.Locale

/**
 * Assigning filteredList only changes this filter's own field. The adapter sees the result only
 * through publishResults.
 */
class ElementFilter(private val adapter: RecyclerView.Adapter<*>, private val originalList: ArrayList<Any>, private var filteredList: ArrayList<Any>): Filter() {

    @SuppressLint("DefaultLocale")
    override fun performFiltering(constraint: CharSequence?): FilterResults {

        Log.d("WeSchool", "Search Query: $constraint")

        val filtered : ArrayList<Any>
        val results = FilterResults()
        val query = constraint.toString()

        // An empty query returns the original list itself, not a copy. A null constraint becomes
        // the text "null" and is treated as a real query.
        if(query.isEmpty()) {
            filtered = originalList
        } else {
            filtered = arrayListOf()
            for(item in originalList) {
                // Anything that is not an Element is dropped from a non-empty search.
                if(item is Element) {
                    val actualText = item.child(1).text()
                    val searchedText = when {
                        // For the course-plan adapter, a row with five children is matched on its
                        // own second cell. Any other row is matched on the second cell of the
                        // nearest five-cell row before it, so grouped rows match by their group's title.
                        adapter is CoursePlanAdapter -> {
                            if (item.children().size == 5)
                                item.child(1).text()
                            else
                                (item.previousElementSiblings().firstOrNull { it.children().size == 5 }
                                    ?: item.previousElementSibling()).child(1).text()
                        }
                        adapter is AttendanceAdapter -> {
                            val text = item.child(1).text()
                            // For the attendance adapter, a numeric second cell means the row is
                            // matched on the nearest row above it whose second cell is not a
                            // number, unless it is the first item.
                            if (text.toIntOrNull() != null) {
                                if (originalList.indexOf(item) > 0)
                                    (item.previousElementSiblings().firstOrNull { it.child(1).text().toIntOrNull() == null }
                                        ?: item.previousElementSibling()).child(1).text()
                                else actualText
                            }
                            else actualText
                        }
                        else -> {
                            actualText
                        }
                    }
                    // Both sides are lowercased with the device locale, so matching ignores case.
                    if (searchedText.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault())))
                        filtered.add(item)
                }
            }
        }

        filteredList = filtered

        results.values = filteredList

        return results

    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults?) {

        // Each of the four searchable adapters gets the new list before it is notified.
        val temp = results!!.values as ArrayList<Any>

        if(adapter is CoursePlanAdapter)
            adapter.filteredElements = temp
        if(adapter is AttendanceAdapter)
            adapter.filteredElements = temp
        if(adapter is CommonAdapter)
            adapter.filteredElements = temp
        if(adapter is AttendanceDetailsAdapter)
            adapter.filteredElements = temp

        adapter.notifyDataSetChanged()

    }

}
