/*
 * Binds item_benefits_received rows from RewardItem. Nothing is cached between binds: each bind
 * rereads the price decimals from the NStationSDK preferences, so a changed setting appears when
 * rows rebind.
 */
package com.mitetix.nstation.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mitetix.nstation.R
import com.mitetix.nstation.common.NStationUtils
import com.mitetix.nstation.model.RewardItem
import java.util.Locale

/**
 * 받은 혜택 내역 어댑터
 *
 * One row per reward: campaign name, the reward with its mark, and the date the server sent.
 * BenefitsReceivedActivity replaces rewards and then notifies.
 */
class BenefitsAdapter : RecyclerView.Adapter<BenefitsAdapter.RewardViewHolder>() {

    @JvmField
    var rewards: ArrayList<RewardItem> = arrayListOf()

    override fun getItemCount(): Int {
        return rewards.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RewardViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_benefits_received, parent, false)
        return RewardViewHolder(view)
    }

    override fun onBindViewHolder(holder: RewardViewHolder, position: Int) {
        val reward = rewards[position]
        val context = holder.itemView.context
        // 통화 금액 소숫점 제어
        val price = NStationUtils.formatNumber(context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE).getInt("PREFER_PRICE_DECIMAL", -1), reward.rewardPrice)
        holder.tvName.text = reward.name
        // Locale.KOREA fixes the format; a price formatted as "30" with mark "P" shows "+30 P".
        holder.tvPoint.text = String.format(Locale.KOREA, "+%s %s", price, reward.rewardMark)
        // rewardDate is shown as it was sent, with no date parsing.
        holder.tvDate.text = reward.rewardDate
    }

    class RewardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tv_name)
        val tvPoint: TextView = view.findViewById(R.id.tv_point)
        val tvDate: TextView = view.findViewById(R.id.tv_date)
    }
}
