/*
 * Opens WebViewActivity with the intent NStation.openCSPage starts and drives its WebView through
 * Robolectric's shadows. It checks the loaded url and its query, the chrome client's progress bar
 * and file chooser, the JavaScript interface named nstation, and the back and close buttons. pick
 * plays the whole file-input round trip: it calls onShowFileChooser with a callback that records
 * the uris, then answers the chooser the activity started, with OK and an intent or with CANCELED
 * and null. Each open builds a new activity from the same intent, so finishing one has no effect
 * on the next.
 */
package com.mitetix.nstation

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import com.mitetix.nstation.ui.activity.NStationJsInterface
import com.mitetix.nstation.ui.activity.WebViewActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Web pages: the inquiry and reward-list pages in WebViewActivity. */
@RunWith(RobolectricTestRunner::class)
class WebPageTest {
    @get:Rule val rule = StandInRule()

    /**
     * lazy, so the host activity is built inside the test, after StandInRule has set the SDK up.
     */
    private val host: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    private fun open(intent: Intent) = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
    private fun webView(a: Activity) = a.findViewById<WebView>(R.id.web_view)

    /** A page's file input, as WebView hands it to the chrome client. */
    private val fileInput = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        // A multiple-image input with no capture; createIntent is the chooser intent WebView would
        // offer.
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    }

    /** Plays the page's file input: the chooser opens, the user's pick comes back, the page gets the files. */
    private fun pick(web: WebViewActivity, result: Intent?): Array<Uri>? {
        var got: Array<Uri>? = null
        // onShowFileChooser must return true, which says the activity keeps the callback.
        assertTrue(shadowOf(webView(web)).webChromeClient.onShowFileChooser(webView(web), { got = it }, fileInput))
        // The answer goes back with the started chooser intent; a null result is sent as
        // RESULT_CANCELED.
        shadowOf(web).receiveResult(shadowOf(web).nextStartedActivityForResult.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        return got
    }

    @Test
    fun openCSPageShowsInquiryPageWithProgressFilesAndClose() {
        NStation.openCSPage(host)
        val page = shadowOf(host).nextStartedActivity
        val web = open(page)
        assertEquals(host.getString(R.string.ns_use_request), web.findViewById<TextView>(R.id.tv_ns_title).text.toString())

        val url = Uri.parse(shadowOf(webView(web)).lastLoadedUrl)
        // The query is cleared so that only the base, cdn url plus reward-inquiry.html, is
        // compared.
        assertEquals(rule.server.cdnUrl() + "reward-inquiry.html", url.buildUpon().clearQuery().build().toString())
        // The names must come in this exact order; color, disablecolor and ymdh are checked for
        // presence only.
        assertEquals(listOf("mkey", "mckey", "userid", "inapp", "color", "disablecolor", "copyright", "ymdh", "dev"), url.queryParameterNames.toList())
        assertEquals(listOf("7", "11", "user-1", "y", "true", "y"), listOf("mkey", "mckey", "userid", "inapp", "copyright", "dev").map { url.getQueryParameter(it) })

        val timer = web.findViewById<ProgressBar>(R.id.timer_view)
        // Progress below 100 shows the bar with that value, and 100 hides it as INVISIBLE.
        shadowOf(webView(web)).webChromeClient.onProgressChanged(webView(web), 40)
        assertEquals(listOf(View.VISIBLE, 40), listOf(timer.visibility, timer.progress))
        shadowOf(webView(web)).webChromeClient.onProgressChanged(webView(web), 100)
        assertEquals(View.INVISIBLE, timer.visibility)

        // a single pick comes back in data, not in clipData
        val photo = Uri.parse("content://media/external/images/media/31")
        assertArrayEquals(arrayOf(photo), pick(web, Intent().setData(photo)))

        (shadowOf(webView(web)).getJavascriptInterface("nstation") as NStationJsInterface).close()
        // close on the page's interface finishes the activity.
        assertTrue(web.isFinishing)

        // The back and close buttons each finish their own new instance.
        val backed = open(page)
        backed.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(backed.isFinishing)
        val closed = open(page)
        closed.findViewById<View>(R.id.title_close).performClick()
        assertTrue(closed.isFinishing)
    }

    @Test
    fun chooserHandsEveryPickedFileOrNoneToThePage() {
        NStation.openCSPage(host)
        val web = open(shadowOf(host).nextStartedActivity)
        val a = Uri.parse("content://media/external/images/media/1")
        val b = Uri.parse("content://media/external/images/media/2")
        // Two picks arrive in clipData, and both must reach the page in order.
        val many = Intent().apply { clipData = ClipData.newRawUri(null, a).apply { addItem(ClipData.Item(b)) } }
        assertArrayEquals(arrayOf(a, b), pick(web, many))
        // A cancelled pick still answers the callback, with an empty array rather than null.
        assertArrayEquals(arrayOf<Uri>(), pick(web, null))
    }
}
