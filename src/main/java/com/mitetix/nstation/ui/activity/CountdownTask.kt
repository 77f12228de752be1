/*
 * One tick of the in-app browser's countdown, rerun each second through the activity's handler.
 * While secondsLeft stays above zero it shows the new message and reposts itself. At zero it shows
 * the completion text and removes the overlay 1.5 s later; when a presenter is set, it also
 * requests the conversion for the activity's campaign and subParam.
 */
package com.mitetix.nstation.ui.activity

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup

class CountdownTask(private val activity: InAppBrowserActivity, private val container: ViewGroup) : Runnable {

    override fun run() {
        activity.secondsLeft--
        if (activity.secondsLeft > 0L) {
            activity.overlayText?.text = activity.buildCountdownMessage(activity.secondsLeft)
            // Reposting goes through activity.handler, so nulling that handler ends the ticks.
            activity.handler?.postDelayed(this, 1000L)
        } else {
            activity.secondsLeft = 0L
            // Counting is over: later resumes and scrolls queue no tick (no second conversion).
            activity.handler = null
            activity.overlayText?.text = "정상적으로 참여하셨습니다."

            Handler(Looper.getMainLooper()).postDelayed({
                removeOverlay(activity, container)
            }, 1500L)
            activity.presenter?.let { presenter ->
                val campaign = activity.campaign!!
                val subParam = activity.subParam!!
                val hostActivity = activity.activeInstance
                // The request runs against whichever activity activeInstance gives, which need not
                // be the one that counted.
                presenter.context = hostActivity
                // Hide the timer of the browser screen that is still showing
                if (hostActivity is InAppBrowserActivity && !hostActivity.isFinishing) {
                    hostActivity.timerView.visibility = View.GONE
                }
                presenter.requestConv(campaign, subParam)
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
