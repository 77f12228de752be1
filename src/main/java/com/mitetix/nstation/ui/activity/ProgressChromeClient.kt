/*
 * A WebChromeClient shared by the browser screens: load progress goes to the activity's
 * timer_view, and file inputs go to WebViewActivity's launcher. Returning true from
 * onShowFileChooser commits that activity to answer the stored filePathCallback once the chooser
 * returns. Other activities get the default, which shows no chooser.
 */
package com.mitetix.nstation.ui.activity

import android.app.Activity
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import com.mitetix.nstation.R

/**
 * Shows the page load progress on the screen's timer_view, hiding it once the page is loaded.
 * In WebViewActivity it also hands file choosing to the activity's launcher.
 */
class ProgressChromeClient(private val activity: Activity) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        val timerView = activity.findViewById<ProgressBar>(R.id.timer_view)
        timerView.progress = newProgress
        // INVISIBLE rather than GONE, so at 100 the bar keeps its place in the layout.
        timerView.visibility = if (newProgress < 100) View.VISIBLE else View.INVISIBLE
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams
    ): Boolean {
        if (activity !is WebViewActivity) {
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        }
        activity.filePathCallback = filePathCallback
        activity.fileChooserLauncher.launch(fileChooserParams.createIntent())
        return true
    }
}
