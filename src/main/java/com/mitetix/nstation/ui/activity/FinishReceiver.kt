/*
 * The intent and context are ignored, so the filter the receiver is registered with alone decides
 * which broadcasts finish the activity.
 */
package com.mitetix.nstation.ui.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Finishes the activity it was created for whenever a broadcast it is registered for arrives.
 */
class FinishReceiver(private val activity: Activity) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        activity.finish()
    }
}
