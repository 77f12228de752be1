/*
 * Base pager adapter that, when its list has more than one item, reports two extra pages so the
 * first and last pages repeat the last and first items. It maps each pager position back to a list
 * index before calling the subclass's bindItem. Every page inflates the same item_banner layout,
 * and one destroyed view is kept in slot 0 of recycledViews for the next instantiateItem to reuse.
 * Returning POSITION_NONE from getItemPosition makes every change notification rebuild all pages.
 */
package com.mitetix.nstation.ui.control

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.mitetix.nstation.R

abstract class LoopingPagerAdapter(val itemList: ArrayList<*>) : PagerAdapter() {

    private var recycledViews: SparseArray<Any> = SparseArray()

    // region infinite
    private val loopEnabled = true
    /**
     * Fixed once from the list size at construction, so adding to itemList later does not switch
     * looping on or off.
     */
    private var canLoop = true
    init {
        canLoop = itemList.size > 1
        notifyDataSetChanged()
    }

    /**
     * Modify to not recycle views when notifying.
     */
    private var notifying: Boolean = false
    // endregion

    override fun getCount(): Int {
        val listCount = itemList.size
        return if (loopEnabled && canLoop) {
            listCount + 2
        } else {
            listCount
        }
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Each page is keyed by its own View, because instantiateItem returns the view itself.
        return view === obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // region infinite
        var resolvedPosition = position

        if (loopEnabled && canLoop) {
            // Example with 4 items (count 6): position 0 binds index 3, position 5 binds index 0,
            // and positions 1..4 bind indices 0..3.
            resolvedPosition = if (position == 0) {
                count - 3
            } else if (position > count - 2) {
                0
            } else {
                position - 1
            }
        }

        val view: View
        // Only one spare view is ever held; when the slot is empty, a new view is inflated against
        // container but not attached by the inflater.
        if (recycledViews[0] == null) {
            val inflater = LayoutInflater.from(container.context)
            view = inflater.inflate(R.layout.item_banner, container, false)
        } else {
            view = recycledViews[0] as View
            recycledViews.remove(0)
        }
        // endregion
        this.bindItem(view, resolvedPosition)
        container.addView(view)
        return view
    }

    // region infinite
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        var resolvedPosition = position
        if (loopEnabled && canLoop && resolvedPosition == 0) {
            resolvedPosition = count
        } else if (loopEnabled && canLoop) {
            resolvedPosition = count
        }
        container.removeView(obj as View)
        // Views removed while a notification is in progress are dropped, so the rebuild that
        // POSITION_NONE triggers inflates fresh views instead of reusing them.
        if (!notifying) {
            recycledViews.put(0, obj)
        }
    }

    override fun notifyDataSetChanged() {
        // The flag is true only while the super call runs, which covers the destroyItem calls the
        // pager makes during that call.
        notifying = true
        super.notifyDataSetChanged()
        notifying = false
    }

    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }

    abstract fun bindItem(view: View, position: Int)
    // endregion
}
