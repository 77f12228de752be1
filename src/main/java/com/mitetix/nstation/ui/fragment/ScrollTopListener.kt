/*
 * canScrollVertically(-1) is true while content lies above, so the button shows everywhere but the
 * top; it is rechecked on every scroll.
 */
package com.mitetix.nstation.ui.fragment

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows the top button once the list is scrolled down, hides it again at the top.
 */
class ScrollTopListener(private val fragment: NStationFragment) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        fragment.ivTop.visibility = if (recyclerView.canScrollVertically(-1)) View.VISIBLE else View.GONE
    }
}
