/*
 * Combines a ViewPager2 and a TabLayout into one carousel of campaign pages, inflating its own
 * layout and wiring both controls from every constructor through init. Callers push data through
 * the list property, and the click and price-decimal settings go straight to the adapter, which
 * init creates, so these calls rely on construction having finished. TabLayoutMediator calls
 * configureTab for each page to pick a tab background from the current TabStyle.
 */
package com.mitetix.nstation.ui.control

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.mitetix.nstation.R
import com.mitetix.nstation.common.CampaignPresenter
import com.mitetix.nstation.common.TabStyle
import com.mitetix.nstation.model.Campaign
import com.mitetix.nstation.ui.adapter.AdImageAdapter
import com.mitetix.nstation.ui.fragment.CampFragment

internal class AdCarouselPagerView : ConstraintLayout {
    protected lateinit var viewPager: ViewPager2
    protected lateinit var tabLayout: TabLayout
    protected var tabStyle: TabStyle? = null

    var adapter: AdImageAdapter? = null
    /**
     * Setting replaces the contents of the backing list rather than the reference, then hands that
     * list to the adapter and moves the pager back to page 0, so a new set of campaigns starts
     * from its first item.
     */
    var list: ArrayList<Campaign> = ArrayList()
        set(list) {
            currentList = list
            field.clear()
            field.addAll(currentList)
            adapter!!.camps = field
            adapter!!.notifyDataSetChanged()

            viewPager.currentItem = 0
            adapter!!.notifyDataSetChanged()
        }

    private var currentList: ArrayList<Campaign> = ArrayList()
    protected var presenter: CampaignPresenter? = null

    var itemSwipeListener: PageSwipeListener? = null

    constructor(context: Context?) : super(context!!) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context!!, attrs, defStyleAttr) {
        init()
    }

    fun setOnItemClick(itemClickListener: CampFragment?) {
        adapter!!.itemClickListener = itemClickListener
    }

    fun setOnItemSwipe(itemSwipeListener: PageSwipeListener?) {
        this.itemSwipeListener = itemSwipeListener
    }

    fun setPriceDecimal(priceDecimal: Int) {
        adapter!!.priceDecimal = priceDecimal
    }
    private fun init() {
        View.inflate(context, R.layout.viewpager_ad_carousel, this)
        viewPager = findViewById(R.id.view_pager)
        tabLayout = findViewById(R.id.tab_layout)

        // One CampaignPresenter is shared through its static instance: the first carousel creates
        // and stores it, later ones reuse it, and each still calls initialize with its own
        // context.
        presenter = CampaignPresenter.instance ?: CampaignPresenter().also {
            CampaignPresenter.instance = it
        }
        presenter!!.initialize(context)
        adapter = AdImageAdapter(context, presenter!!)
        // Keeps up to three pages on each side of the current one built, so nearby pages are ready
        // before a swipe reaches them.
        viewPager.offscreenPageLimit = 3
        viewPager.getChildAt(0).overScrollMode = View.OVER_SCROLL_NEVER
        viewPager.adapter = adapter
        tabStyle = TabStyle.entries[1]
        TabLayoutMediator(
            tabLayout, viewPager
        ) { tab, position -> configureTab(this@AdCarouselPagerView, tab, position) }.attach()

        viewPager.registerOnPageChangeCallback(AdCarouselPageCallback(this))
    }

    companion object {
        private fun configureTab(pager: AdCarouselPagerView, tab: TabLayout.Tab, position: Int) {
            // Circle and oval share the round selector drawable, square uses the square one, and
            // any other style or a null style matches no case, leaving the tab's default
            // background.
            val styleCase = when (pager.tabStyle) {
                TabStyle.CIRCLE -> 1
                TabStyle.OVAL -> 2
                TabStyle.SQUARE -> 3
                else -> -1
            }
            when (styleCase) {
                1, 2 -> tab.view.background = ContextCompat.getDrawable(pager.context, R.drawable.tab_selector)

                3 -> tab.view.background = ContextCompat.getDrawable(pager.context, R.drawable.tab_square_selector)
            }
        }
    }
}
