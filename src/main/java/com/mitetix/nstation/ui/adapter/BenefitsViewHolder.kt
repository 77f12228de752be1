/*
 * Holds the views of one benefits row so an adapter can bind them without looking them up again;
 * each findViewById runs once when the holder is created. The inflated layout must contain every
 * listed id, because each property has a non-null type and a missing view throws during
 * construction rather than later when binding.
 */
package com.mitetix.nstation.ui.adapter

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.mitetix.nstation.R
import com.mitetix.nstation.ui.control.ChipButtons
import com.mitetix.nstation.ui.control.CustomShapePagerIndicator
import com.mitetix.nstation.ui.control.LoopingViewPager

internal class BenefitsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    internal val chipSrv: ChipButtons = view.findViewById(R.id.chip_srv)
    internal val llSort: LinearLayout = view.findViewById(R.id.ll_sort)
    internal val tvSort: TextView = view.findViewById(R.id.tv_sort)

    internal val clCanReceiveBenefits: ConstraintLayout = view.findViewById(R.id.cl_can_receive_benefits)
    internal val tvCoinsValue: TextView = view.findViewById(R.id.tv_coins_value)

    internal val llBenefitsReceived: LinearLayout = view.findViewById(R.id.ll_benefits_received)

    internal val lvpBanner: LoopingViewPager = view.findViewById(R.id.lvp_banner)
    internal val cspiBanner: CustomShapePagerIndicator = view.findViewById(R.id.cspi_banner)
}
