/*
 * Forwards each ViewPager2 page selection to the pager view's swipe listener, which must already
 * be set.
 */
package com.mitetix.nstation.ui.control

import androidx.viewpager2.widget.ViewPager2

internal class AdCarouselPageCallback(private val pagerView: AdCarouselPagerView) :
    ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        pagerView.itemSwipeListener!!.onPageSwiped(position)
    }

}
