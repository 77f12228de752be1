/*
 * Routes the carousel broadcasts back to their fragment. The change action reloads campaigns
 * through getLists, and the notification action refreshes the pager's current pages without
 * sending a new request.
 */
package com.mitetix.nstation.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AdCarouselReceiver(private val fragment: AdCarouselFragment) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action == "action_carousel_change") {
            fragment.getLists()
        } else if (action == "ACTION_CAROUSEL_NOTIFICATION") {
            fragment.adCarouselView.adCarouselPagerView.adapter!!.notifyDataSetChanged()
        }
    }
}
