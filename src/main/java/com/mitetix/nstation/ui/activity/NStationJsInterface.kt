/*
 * Only @JavascriptInterface methods are reachable from the page, and they run off the UI thread,
 * so finish is posted to it.
 */
package com.mitetix.nstation.ui.activity

import android.app.Activity
import android.webkit.JavascriptInterface

/**
 * The page bridge added as "nstation". Pages can close the screen that shows them.
 */
class NStationJsInterface(private val activity: Activity) {

    @JavascriptInterface
    fun close() {
        activity.runOnUiThread { activity.finish() }
    }
}
