/*
 * Runs on the timer thread, then on the activity's UI thread cancels its timer and hides
 * timerView; "time" and "scroll" show the overlay for durationMillis, and only "scroll" also
 * refreshes its text.
 */
package com.mitetix.nstation.ui.activity

import android.view.View
import java.util.TimerTask

class DelayTimerTask(private val activity: InAppBrowserActivity, val retentionType: String?) : TimerTask() {
    override fun run() {
        activity.runOnUiThread {
            activity.timer!!.cancel()
            activity.timerView.visibility = View.INVISIBLE
            if (retentionType.equals("time")) {
                activity.showTimerOverlay(activity.durationMillis.toLong())
            } else if (retentionType.equals("scroll")) {
                activity.showTimerOverlay(activity.durationMillis.toLong())
                activity.updateOverlayText()
            }
        }
    }

}
