/*
 * A pager adapter for the header banners; LoopingPagerAdapter calls bindItem with an index into
 * banners. A click copies the Campaign into a Campaign2, then either opens DetailActivity with it
 * under INTENT_CAMP_PARCELABLE or starts the presenter's join.
 */
package com.mitetix.nstation.ui.adapter

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.mitetix.nstation.R
import com.mitetix.nstation.common.CampaignPresenter
import com.mitetix.nstation.model.Campaign
import com.mitetix.nstation.model.Campaign2
import com.mitetix.nstation.ui.activity.DetailActivity
import com.mitetix.nstation.ui.control.LoopingPagerAdapter

/**
 * 헤더 배너 어댑터
 *
 * Each page shows one banner campaign's native image; a click does what a list row's click does:
 * the detail page for detailPage 1, otherwise the join.
 */
internal class Campaign2Adapter(
    private val context: Context,
    private val banners: ArrayList<Campaign>,
    private val presenter: CampaignPresenter
) : LoopingPagerAdapter(banners) {

    override fun bindItem(view: View, position: Int) {
        val campaign = banners[position]
        val ivBanner = view.findViewById<ImageView>(R.id.iv_banner)
        // Needs at least one creative; an empty ctvs throws here.
        Glide.with(context).load(campaign.ctvs[0].nativeUrl).into(ivBanner)
        // Rebinding replaces the listener, so a reused page view clicks through to the banner it
        // now shows.
        view.setOnClickListener { onBannerClick(campaign, it) }
    }

    private fun onBannerClick(campaign: Campaign, view: View) {
        // detailPage, cpsDcPrice and orderSeq are not passed to Campaign2; detailPage is read from
        // the Campaign below.
        val campParcelable = Campaign2(campaign.adType, campaign.rewardType, campaign.campId, campaign.bmId, campaign.bmCheck, campaign.name, campaign.campaignPackage, campaign.joinDesc, campaign.rewardDesc, campaign.cta, campaign.rewardPrice, campaign.priceMark, campaign.nstKey, campaign.convFlag, campaign.ctvs, campaign.browserType, campaign.retentionSec, campaign.retentionType)
        if(campaign.detailPage == 1){
            val intent = Intent(context, DetailActivity::class.java)
            intent.putExtra("INTENT_CAMP_PARCELABLE", campParcelable)
            context.startActivity(intent)
        }
        else{
            // A banner has no button to rebind, so the callbacks a list row left behind are
            // dropped before the join.
            presenter.actionCallback = null
            presenter.campaignRow = null
            // The join works from the Campaign2 copy alone.
            presenter.onJoinClick(campParcelable)
        }
    }
}
