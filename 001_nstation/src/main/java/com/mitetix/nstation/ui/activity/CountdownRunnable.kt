package com.mitetix.nstation.ui.activity

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup

class CountdownRunnable(private val activity: InAppBrowserActivity, private val container: ViewGroup) : Runnable {

    override fun run() {
        activity.remainingTime--
        if (activity.remainingTime > 0L) {
            activity.countdownText?.text = activity.formatRemainingTime(activity.remainingTime)
            activity.handler?.postDelayed(this, 1000L)
        } else {
            activity.remainingTime = 0L
            activity.countdownText?.text = "정상적으로 참여하셨습니다."

            Handler(Looper.getMainLooper()).postDelayed({
                removeOverlay(activity, container)
            }, 1500L)
            activity.campaignManager?.let { manager ->
                val campaign = activity.campaign!!
                val campaignKey = activity.campaignKey
                val hostActivity = activity.hostActivity
                manager.context = hostActivity
                // Hide the timer of the browser screen that is still showing
                if (hostActivity is InAppBrowserActivity && !hostActivity.isFinishing) {
                    (manager.context as? InAppBrowserActivity)!!.timerView.visibility = View.GONE
                }
                manager.completeParticipation(campaign, campaignKey)
            }
        }
    }

    companion object {
        private fun removeOverlay(activity: InAppBrowserActivity, container: ViewGroup) {
            activity.overlayLayout?.let { container.removeView(it) }
            activity.overlayLayout = null
        }
    }
}
