/*
 * Caches the views of one native ad row so an adapter can bind it without repeated lookups; each
 * findViewById runs once when the holder is created. The inflated layout must hold every listed
 * id, because each property has a non-null type and a missing view throws during construction.
 */
package com.mitetix.nstation.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.mitetix.nstation.R

internal class NativeAdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val llNative: CardView = itemView.findViewById(R.id.ll_native)
    val ivNative: ImageView = itemView.findViewById(R.id.iv_native)
    val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)
    val tvName: TextView = itemView.findViewById(R.id.tv_name)
    val tvSubName: TextView = itemView.findViewById(R.id.tv_sub_name)

    val tvRewardButton: TextView = itemView.findViewById(R.id.tv_reward_button)
    val cvCta: CardView = itemView.findViewById(R.id.cv_cta)
    val ivCta: ImageView = itemView.findViewById(R.id.iv_cta)
    val tvPoint: TextView = itemView.findViewById(R.id.tv_point)
}
