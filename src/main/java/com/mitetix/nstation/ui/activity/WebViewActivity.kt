/*
 * Shows a titled page in a WebView, taking the URL from the "lurl" extra and the title from
 * "title". JavaScript is enabled, progress is handled by a ProgressChromeClient bound to this
 * activity, and an NStationJsInterface is exposed to page scripts. File picks come back through
 * fileChooserLauncher, which passes them to whatever callback is held in filePathCallback when the
 * result arrives.
 */
package com.mitetix.nstation.ui.activity

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.mitetix.nstation.R
import com.mitetix.nstation.common.NStationUtils

@SuppressLint("SetJavaScriptEnabled")
class WebViewActivity : AppCompatActivity() {

    private lateinit var webView : WebView
    private lateinit var timerView: ProgressBar
    /**
     * Receives the picked Uris when the chooser returns; while it is null, chooser results are
     * dropped.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    // Collects every picked file from the chooser result and hands them to the pending callback
    val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val uris = ArrayList<Uri>()
        // A multi-select result arrives as clipData and is checked first; for example, three
        // picked files give three Uris in item order. Otherwise the single data Uri is used.
        if (result.data?.clipData != null) {
            val clipData = result.data!!.clipData!!
            for (i in 0 until clipData.itemCount) {
                uris.add(clipData.getItemAt(i).uri)
            }
        } else {
            result.data?.data?.let { uris.add(it) }
        }
        // A cancelled pick with no data still delivers an empty array rather than null.
        filePathCallback?.onReceiveValue(uris.toTypedArray())
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener is set before setContentView and pads the content root by the system bar
        // insets.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView.findViewById<View>(android.R.id.content)) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            windowInsets
        }
        setContentView(R.layout.activity_web_view_ns)

        webView = findViewById(R.id.web_view)
        timerView = findViewById(R.id.timer_view)

        findViewById<TextView>(R.id.tv_ns_title).text = intent.getStringExtra("title")
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        // Close asks NStationUtils to end the SDK's activities and then also finishes this one
        // directly.
        findViewById<View>(R.id.title_close).setOnClickListener { NStationUtils.finishSdkActivities(this); finish() }

        val url: String? = intent.getStringExtra("lurl")
        // timer_view starts hidden, and nothing in this activity shows it.
        timerView.visibility = View.INVISIBLE
        webView.settings.javaScriptEnabled = true
        webView.webChromeClient = ProgressChromeClient(this)
        // Page scripts reach NStationJsInterface under the name nstation.
        webView.addJavascriptInterface(NStationJsInterface(this), "nstation")
        // The "lurl" extra is required; without it url!! throws a NullPointerException.
        webView.loadUrl(url!!)
    }


}
