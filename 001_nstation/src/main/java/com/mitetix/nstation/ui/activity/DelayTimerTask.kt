package com.mitetix.nstation.ui.activity

import android.view.View
import kotlin.jvm.internal.Ref
import java.util.TimerTask

class DelayTimerTask(private val activity: InAppBrowserActivity, val ref: Ref.ObjectRef<*>) : TimerTask() {
    override fun run() {
        activity.runOnUiThread {
            activity.delayTimer!!.cancel()
            activity.timerView.visibility = View.INVISIBLE
            if ((ref.element as String?).equals("time")) {
                activity.onDelayFinished(activity.delayTarget)
            } else if ((ref.element as String?).equals("scroll")) {
                activity.onDelayFinished(activity.delayTarget)
                activity.onScrollDelayFinished()
            }
        }
    }

}
