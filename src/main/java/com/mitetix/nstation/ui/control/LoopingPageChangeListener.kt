/*
 * Translates ViewPager callbacks for a LoopingViewPager whose adapter adds one padding page at
 * each end of the real items. Scroll offsets are mapped back to real indices for the indicator
 * callback. Selecting a page restarts the auto-scroll timer. When scrolling settles on a padding
 * page, the pager jumps without animation to the matching real page, so looping looks seamless.
 */
package com.mitetix.nstation.ui.control

import androidx.viewpager.widget.ViewPager

class LoopingPageChangeListener(private val viewPager: LoopingViewPager) :
    ViewPager.OnPageChangeListener {

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val onIndicatorProgress = viewPager.onIndicatorProgress ?: return
        var resolvedPosition = position
        if (!viewPager.infinite || viewPager.adapter == null) {
            onIndicatorProgress(resolvedPosition, positionOffset)
        } else {
            val adapter = viewPager.adapter!!
            // Example with 3 real items (count 5): position 0 maps to 2, the last real item;
            // positions 1..3 map to 0..2; position 4 maps back to 0.
            if (position == 0) {
                resolvedPosition = adapter.count - 3
            } else if (position > adapter.count - 2) {
                resolvedPosition = 0
            } else {
                resolvedPosition = position - 1
            }
            onIndicatorProgress(resolvedPosition, positionOffset)
        }
    }

    override fun onPageSelected(position: Int) {
        viewPager.currentPage = position
        // Removing the pending runnable before reposting means a manual swipe restarts the full
        // delay instead of stacking a second callback.
        if (viewPager.autoScrollRunning) {
            viewPager.autoScrollHandler.removeCallbacks(viewPager.autoScrollRunnable)
            viewPager.autoScrollHandler.postDelayed(viewPager.autoScrollRunnable, viewPager.scrollInterval.toLong())
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        viewPager.scrollState = state
        if (state == ViewPager.SCROLL_STATE_IDLE && viewPager.infinite && viewPager.adapter != null) {
            val count = viewPager.adapter?.count ?: 0
            if (count >= 2) {
                val toCheck = viewPager.currentItem
                // With count 5, settling on page 0 jumps to page 3, which shows the last real
                // item, and settling on page 4 jumps to page 1; passing false skips the animation.
                if (toCheck == 0) {
                    viewPager.setCurrentItem(count - 2, false)
                } else if (toCheck == count - 1) {
                    viewPager.setCurrentItem(1, false)
                }
            }
        }
    }
}
