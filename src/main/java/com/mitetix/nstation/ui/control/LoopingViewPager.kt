/*
 * A ViewPager with optional infinite paging and auto-scroll, configured from XML attributes or
 * properties. In infinite mode it jumps to item 1 after construction and after every adapter
 * change; both constructors attach a LoopingPageChangeListener. autoScrollRunnable advances
 * currentPage by one and scrolls there with animation, and setInterval cancels any pending run and
 * posts a new one after scrollInterval milliseconds.
 */
package com.mitetix.nstation.ui.control

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.mitetix.nstation.R

class LoopingViewPager : ViewPager {

    var infinite: Boolean = true
    var autoScroll: Boolean = false
    var wrapContent: Boolean = true
    var scrollInterval: Int = 5000
    var currentPage = 0
    var autoScrollRunning: Boolean = false
    val autoScrollHandler = Handler(Looper.getMainLooper())
    val autoScrollRunnable = Runnable {
        if (adapter == null
            || !autoScroll
            || adapter?.count ?: 0 < 2
        ) {
            return@Runnable
        }
        // In finite mode, when currentPage is the last page it wraps to page 0 instead of
        // advancing.
        if (!infinite && (adapter?.count ?: 0) - 1 == currentPage) {
            currentPage = 0
        } else {
            // In infinite mode the index only grows; in finite mode with 3 pages, page 2 goes to
            // 0.
            currentPage++
        }

        setCurrentItem(currentPage, true)
    }

    var onIndicatorProgress: ((Int, Float) -> Unit)? = null

    var scrollState = 0

    constructor(context: Context) : super(context) {
        addOnPageChangeListener(LoopingPageChangeListener(this))

        if (infinite) {
            setCurrentItem(1, false)
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.LoopingViewPager, 0, 0)
        try {
            // The XML default is false, while the property default is true, so only the
            // context-only constructor starts infinite by default.
            infinite = a.getBoolean(R.styleable.LoopingViewPager_isInfinite, false)
            autoScroll = a.getBoolean(R.styleable.LoopingViewPager_autoScroll, false)
            wrapContent = a.getBoolean(R.styleable.LoopingViewPager_wrap_content, true)
            scrollInterval = a.getInt(R.styleable.LoopingViewPager_scrollInterval, 5000)
            autoScrollRunning = autoScroll
        } finally {
            a.recycle()
        }

        addOnPageChangeListener(LoopingPageChangeListener(this))

        if (infinite) {
            setCurrentItem(1, false)
        }
    }

    override fun setAdapter(adapter: PagerAdapter?) {
        super.setAdapter(adapter)
        if (infinite) {
            setCurrentItem(1, false)
        }
    }

    /**
     * Takes the interval in milliseconds and restarts the countdown from now.
     */
    fun setInterval(interval: Int) {
        this.scrollInterval = interval
        autoScrollRunning = false
        autoScrollHandler.removeCallbacks(autoScrollRunnable)
        autoScrollRunning = true
        autoScrollHandler.postDelayed(autoScrollRunnable, scrollInterval.toLong())
    }

    /**
     * Counts real items: a LoopingPagerAdapter gives its itemList size, while any other adapter
     * gives its count; with no adapter or list, the result is 0.
     */
    fun getIndicatorCount(): Int {
        return when (val adapterCast = adapter) {
            is LoopingPagerAdapter -> adapterCast.itemList?.size ?: 0
            else -> adapter?.count ?: 0
        }
    }
}
