/*
 * Binds each carousel page from one Campaign: the first creative's native image through Glide, the
 * name, rewardDesc rendered as HTML, the formatted reward and the button label. Its owner assigns
 * camps, priceDecimal and itemClickListener, and a replaced camps list shows only after the
 * adapter is notified. The label reads the presenter's joinedIds at bind time, so a page must be
 * rebound to reflect a later join.
 */
package com.mitetix.nstation.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.mitetix.nstation.R
import com.mitetix.nstation.common.CampaignPresenter
import com.mitetix.nstation.common.NStationUtils
import com.mitetix.nstation.model.Campaign
import com.mitetix.nstation.ui.fragment.CampFragment
import java.util.Locale

/**
 * 캐러셀 페이지 어댑터 (ViewPager2)
 *
 * One page per campaign in camps. A page click goes to itemClickListener; priceDecimal holds the
 * price decimals (PREFER_PRICE_DECIMAL) the reward is shown with.
 */
internal class AdImageAdapter(
    private val context: Context,
    private val presenter: CampaignPresenter
) : RecyclerView.Adapter<AdImageAdapter.PageViewHolder>() {

    var camps: ArrayList<Campaign> = arrayListOf()
    var itemClickListener: CampFragment? = null
    var priceDecimal: Int = -1

    override fun getItemCount(): Int {
        return camps.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ad_carousel, parent, false)
        return PageViewHolder(view)
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        val campaign = camps[position]
        // Needs at least one creative; an empty ctvs throws here.
        Glide.with(context).load(campaign.ctvs[0].nativeUrl).into(holder.ivNative)
        holder.tvName.text = campaign.name
        // Flags 0 is legacy mode, so tags in rewardDesc are rendered rather than shown as text.
        holder.tvSubName.text = HtmlCompat.fromHtml(campaign.rewardDesc, 0)
        val price = NStationUtils.formatNumber(priceDecimal, campaign.rewardPrice)
        // Locale.KOREA fixes the format; a price formatted as "1,500" with mark "P" gives "+1,500
        // P".
        holder.tvPoint.text = String.format(Locale.KOREA, "+%s %s", price, campaign.priceMark)

        // The button reads as a list row's would: accumulate, participation check once joined,
        // else the campaign's own cta.
        if (campaign.convFlag == 1)
            holder.tvRewardButton.setText(R.string.ns_accumulate)
        else if (presenter.joinedIds.contains(campaign.campId))
            holder.tvRewardButton.setText(R.string.ns_participation_check)
        else
            holder.tvRewardButton.text = campaign.cta

        // The click captures this bind's campaign, and a null listener makes the page do nothing.
        holder.itemView.setOnClickListener { itemClickListener?.onItemClick(campaign) }
    }

    class PageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivNative: ImageView = view.findViewById(R.id.iv_native)
        val tvName: TextView = view.findViewById(R.id.tv_name)
        val tvSubName: TextView = view.findViewById(R.id.tv_sub_name)
        val tvPoint: TextView = view.findViewById(R.id.tv_point)
        val tvRewardButton: TextView = view.findViewById(R.id.tv_reward_button)
    }
}
