/*
 * Base RecyclerView adapter over a list of items plus a filtered view of it; subclasses create and
 * bind item views, while ElementFilter receives both lists and narrows them. Item count and
 * getElement read filteredElements, so positions refer to the filtered list; resetElements
 * restores the full list.
 */
package app.search.adapter

import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import app.search.filter.ElementFilter
import org.jsoup.nodes.Element

abstract class SearchableAdapter(val originalElements: ArrayList<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * Starts as the same list instance as originalElements, not a copy.
     */
    var filteredElements = originalElements

    fun resetElements() {
        filteredElements = originalElements
        notifyDataSetChanged()
    }

    // Subclasses create and bind their own item views
    abstract fun onCreateHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    abstract fun onBindHolder(holder: RecyclerView.ViewHolder, position: Int)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return onCreateHolder(parent, viewType)
    }

    override fun getFilter(): Filter = ElementFilter(this, originalElements, filteredElements)

    /**
     * Throws ClassCastException if the item at that position is not a jsoup Element.
     */
    fun getElement(position: Int) = filteredElements[position] as Element

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        onBindHolder(holder, position)
    }

    override fun getItemCount(): Int = filteredElements.size
}
