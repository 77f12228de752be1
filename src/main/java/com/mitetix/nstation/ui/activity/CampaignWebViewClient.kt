/*
 * Routes the in-app browser's links: http and https urls load in the WebView, and other schemes
 * become intents for other apps. The activity's isUrlOverridden flag links the callbacks:
 * onPageStarted clears it, shouldOverrideUrlLoading sets it, and onPageFinished schedules a
 * DelayTimerTask only while it is clear, that is, when no link was intercepted since the page
 * started.
 */
package com.mitetix.nstation.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.mitetix.nstation.common.Logger
import java.net.URISyntaxException

class CampaignWebViewClient(private val activity: InAppBrowserActivity, val retentionType: String?) :
    WebViewClient() {
    /**
     * A load reached through an intercepted http link clears the flag again, so that page's finish
     * still starts the timer.
     */
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        activity.isUrlOverridden = false
    }
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

        var url = request?.url.toString()
        val isHttp = url.startsWith("http")
        activity.isUrlOverridden = true
        // Non-http links never load in the WebView; every path below returns true.
        if(!isHttp)
        {
            try {

                // With no view there is no context to launch from, so false hands the url back to
                // the WebView.
                val context: Context = view?.context ?: return false
                val intent: Intent = if (url.startsWith("intent:")) {
                    try {
                        Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                            // A page may open browsable activities only, never a component it names.
                            addCategory(Intent.CATEGORY_BROWSABLE)
                            component = null
                            selector = null
                        }
                    } catch (e: URISyntaxException) {
                        // A malformed intent: url is printed and dropped.
                        e.printStackTrace()
                        return true
                    }
                } else {
                    if(!url.contains(":")) url = "http://$url"
                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                val resolvedActivity = context.packageManager.queryIntentActivities(intent, 0)

                if (resolvedActivity.isNotEmpty()) {
                    context.startActivity(intent)
                }

                else {
                    // When no app matches, the intent's browser_fallback_url extra, if present, is
                    // opened instead.
                    val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                    if (!fallbackUrl.isNullOrEmpty()) {
                        val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl))
                        fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(fallbackIntent)
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
            return true

        }
        else
            return super.shouldOverrideUrlLoading(view, request)
    }

    override fun onPageFinished(view: WebView, url: String) {
        if (!activity.isUrlOverridden) {
            val timerTask = DelayTimerTask(activity, retentionType)
            try {
                // A null or cancelled timer throws; the error is logged and no timer runs.
                activity.timer!!.schedule(timerTask, 0)
            } catch (ex: Exception) {
                Logger.logError("startDelayTimer", "startDelayTimer error : $ex")
            }
        }
    }
}
