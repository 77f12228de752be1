/*
 * Takes AdCarouselView page clicks and acts through the shared CampaignPresenter.instance, which
 * must exist by the first click. Each click builds a Campaign2 copy and takes the first branch
 * that matches. convFlag 1 requests the reward with the campaign's nstKey, and a campId in
 * joinedIds shows the launch dialog. detailPage 1 opens DetailActivity, and anything else starts
 * the join.
 */
package com.mitetix.nstation.ui.control

import android.app.Activity
import android.content.Intent
import com.mitetix.nstation.common.CampaignPresenter
import com.mitetix.nstation.model.Campaign
import com.mitetix.nstation.model.Campaign2
import com.mitetix.nstation.ui.activity.DetailActivity
import com.mitetix.nstation.ui.fragment.CampFragment

/**
 * A carousel page click does what a list row's click does: accumulate for a recommended
 * campaign, the participation check for one already joined, else the detail screen or the join.
 */
internal class CampListControl(private val view: AdCarouselView) : CampFragment {
    override fun onItemClick(campaign: Campaign) {
        val context = view.context
        val presenter = CampaignPresenter.instance!!
        val campParcelable = Campaign2(campaign.adType, campaign.rewardType, campaign.campId, campaign.bmId, campaign.bmCheck, campaign.name, campaign.campaignPackage, campaign.joinDesc, campaign.rewardDesc, campaign.cta, campaign.rewardPrice, campaign.priceMark, campaign.nstKey, campaign.convFlag, campaign.ctvs, campaign.browserType, campaign.retentionSec, campaign.retentionType)

        if (campaign.convFlag == 1) {
            presenter.requestReward(campaign.campId, campaign.nstKey)
        } else if (presenter.joinedIds.contains(campaign.campId)) {
            // The cast needs the carousel to sit in an activity context; any other context throws
            // here.
            presenter.showLaunchDialog(campParcelable, context as Activity)
        } else if (campaign.detailPage == 1) {
            val intent = Intent(context, DetailActivity::class.java)
            intent.putExtra("INTENT_CAMP_PARCELABLE", campParcelable)
            context.startActivity(intent)
        } else {
            presenter.onJoinClick(campParcelable)
        }
    }
}
