/*
 * Only onPageSelected acts: it turns a pager position into a banner index and sends that banner's
 * impression through the adapter, recording the campId in bannerImpressionIds first.
 */
package com.mitetix.nstation.ui.adapter

import androidx.viewpager.widget.ViewPager

/**
 * Sends the impression of the banner on the page selected, once per campaign for the life of the
 * list adapter; the first banner's was sent when the header was bound.
 */
internal class AdPageChangeListener(private val adapter: CampaignListAdapter) : ViewPager.OnPageChangeListener {

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        val banners = adapter.bannerCampaigns
        // Same page-to-item mapping as LoopingPagerAdapter: with more than one banner, page 0
        // mirrors the last banner and the page after the last mirrors the first.
        val index = if (banners.size < 2) {
            position
        } else if (position == 0) {
            banners.size - 1
        } else if (position > banners.size) {
            0
        } else {
            position - 1
        }
        val campaign = banners[index]
        if (!adapter.bannerImpressionIds.contains(campaign.campId)) {
            adapter.bannerImpressionIds.add(campaign.campId)
            adapter.sendImpression(campaign)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }
}
