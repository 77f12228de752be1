/*
 * Shows a titled campaign carousel that switches between the pager and an error panel, and reports
 * one impression per campaign as pages are selected. setList and setError toggle which part is
 * visible, and the error panel's retry button sends a broadcast instead of reloading here. init
 * inflates the layout, decides from stored preferences whether the more link appears, and connects
 * the pager's click and swipe callbacks to this view. Swipes flow into onPageSelected, which
 * checks shownCampaignIds to skip campaigns already reported before calling the impression API.
 */
package com.mitetix.nstation.ui.control

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.mitetix.nstation.R
import com.mitetix.nstation.common.Logger
import com.mitetix.nstation.model.Campaign
import com.mitetix.nstation.model.CampImage
import com.mitetix.nstation.network.ApiClient
import com.mitetix.nstation.ui.activity.ListHelper
import com.mitetix.nstation.ui.activity.NStationActivity

internal class AdCarouselView : RelativeLayout {
    lateinit var adCarouselPagerView: AdCarouselPagerView
    protected lateinit var llErrorRefresh: LinearLayout
    protected lateinit var tvErrorCode: TextView
    private lateinit var tvRewardButton: TextView

    private lateinit var tvTitle: TextView
    lateinit var lnMore: LinearLayout
    /**
     * Campaign ids already reported by this view; nothing in this class removes entries, so each
     * campaign is reported at most once per instance.
     */
    val shownCampaignIds = ArrayList<Int>()

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    /**
     * The four-argument superclass constructor exists only from Lollipop, hence the target API
     * annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context?, attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        init()
    }

    fun setPriceDecimal(priceDecimal: Int) {
        adCarouselPagerView.setPriceDecimal(priceDecimal)
    }

    fun setList(camps: ArrayList<Campaign>) {
        adCarouselPagerView.visibility = VISIBLE
        llErrorRefresh.visibility = GONE

        adCarouselPagerView.list = camps
    }

    fun setError(code: String) {
        // INVISIBLE keeps the pager's layout space while the error panel is shown, unlike GONE.
        adCarouselPagerView.visibility = INVISIBLE
        llErrorRefresh.visibility = VISIBLE
        // A new listener is attached on each error; retry only broadcasts action_carousel_change,
        // leaving the reload to whatever receives that intent.
        tvRewardButton.setOnClickListener { onRetryClick(this,it) }
        tvErrorCode.text = code
    }

    companion object {
        private fun onPageSelected(carousel: AdCarouselView, position: Int) {
            val campaign = carousel.adCarouselPagerView.list[position]
            // Example: selecting a page whose campId is 17 records 17 and sends one impression;
            // returning to that page later stops here.
            if(campaign == null || carousel.shownCampaignIds.contains(campaign.campId)) {
                return
            }
            carousel.shownCampaignIds.add(campaign.campId)
            carousel.reportImpression(campaign)
        }

        private fun onRetryClick(carousel: AdCarouselView, clickedView: View) {
            val intent = Intent()
            intent.action = "action_carousel_change"
            carousel.context.sendBroadcast(intent)
        }

        private fun onMoreClick(carousel: AdCarouselView, clickedView: View) {
            val intent = Intent(carousel.context, NStationActivity::class.java)
            carousel.context.startActivity(intent)
        }

        private fun onImpressionResponse(success: Boolean, obj: Any, response: String) {
            if (!success) {
                Logger.logError("NStationFragment", "getImp error : $obj")
            }
        }
    }
    fun setTitleText(text: String?) {
        tvTitle.text = text
    }
    private fun init() {
        View.inflate(context, R.layout.view_ad_carousel, this)
        adCarouselPagerView = findViewById(R.id.ad_carousel)
        val more = findViewById<TextView>(R.id.tv_more)

        lnMore = findViewById(R.id.ln_more)
        tvTitle = findViewById(R.id.tv_ns_title)

        llErrorRefresh = findViewById(R.id.ll_error_refresh)
        tvErrorCode = findViewById(R.id.tv_error_code)
        tvRewardButton = findViewById(R.id.tv_reward_button)

        val sharedPreferences = context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)
        // The more link is shown for any stored key of 0 or above; -1 is the default when the key
        // was never saved, which hides it.
        val mediaChannelKey = sharedPreferences.getInt("PREFER_MCKEY_OFFERWALL", -1)
        if (mediaChannelKey > -1) {
            lnMore.visibility = VISIBLE
            lnMore.setOnClickListener { onMoreClick(this,it) }
        } else {
            lnMore.visibility = GONE
        }
        adCarouselPagerView.setOnItemClick(CampListControl(this))
        adCarouselPagerView.setOnItemSwipe(PageSwipeListener { position: Int -> onPageSelected(this, position) })
    }

    private fun reportImpression(campaign: Campaign) {
        // Get Imp
        val sharedPreferences = context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)
        // Sends the campaign id with the id of its first creative, read through ListHelper and
        // cast to CampImage; the callback only logs failures.
        ApiClient(sharedPreferences).requestImpression(
            campaign.campId, (ListHelper.getItem(campaign.ctvs, 0) as CampImage).ctvId
        ) { success: Boolean, obj: Any, response: String -> onImpressionResponse(success, obj, response) }
    }
}
