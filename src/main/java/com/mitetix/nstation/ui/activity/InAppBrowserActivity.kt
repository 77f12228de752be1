/*
 * Shows a campaign web page in a WebView and counts down a retention period before a reward,
 * either as time spent on the page or as time spent scrolling, depending on the campaign's
 * retentionType. onCreate reads the campaign and URL from the intent and wires the scroll
 * listeners; showTimerOverlay later creates the overlay, the main-looper handler and the
 * CountdownTask, and posts the first tick. Ticks are posted one second apart, and
 * updateOverlayText doubles as the pause step because it removes any pending tick. Leaving early
 * through back shows an exit popup while secondsLeft is still positive, and its stay button
 * resumes the countdown.
 */
package com.mitetix.nstation.ui.activity

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentManager
import com.mitetix.nstation.R
import com.mitetix.nstation.common.CampaignPresenter
import com.mitetix.nstation.common.NStationUtils
import com.mitetix.nstation.model.Campaign2
import java.util.Timer

@SuppressLint("SetJavaScriptEnabled")
class InAppBrowserActivity : AppCompatActivity() {
  companion object {
    @JvmField
    var debugCounter = 0
  }
  var url: String? = null
  @JvmField
  var campaign: Campaign2? = null
  var presenter: CampaignPresenter? = null
  var subParam: String? = null
  var durationMillis = 0
  var activeInstance: InAppBrowserActivity? = null
  lateinit var webView: WebView
  lateinit var timerView: ProgressBar
  var timer: Timer? = null
  /**
   * Not read or written anywhere else in this class.
   */
  var isUrlOverridden = false
  var backgroundFlag = false
  var popup: PopupWindow? = null
  /**
   * True while a tick posted by a scroll is outstanding, so continued scrolling posts at most one
   * tick until scrollCheckTask clears it.
   */
  var postPending = false
  /**
   * Last vertical scroll offset seen, so only real movement counts as scrolling.
   */
  var lastScrollY = 0
  /**
   * Null until showTimerOverlay runs, so every handler?.postDelayed before then does nothing; a
   * null safe call also skips evaluating countdownTask!!.
   */
  var handler: Handler? = null
  var countdownTask: CountdownTask? = null
  @JvmField
  var secondsLeft = 0L
  var overlayLayout: FrameLayout? = null
  var overlayText: TextView? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_web_view_ns)

    val rootView = window.decorView.findViewById<View>(android.R.id.content)
    // Pads the content root by the system bar insets so the layout sits between the status and
    // navigation bars.
    ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
      val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
      insets
    }
    ViewCompat.requestApplyInsets(rootView)
    findViewById<TextView>(R.id.tv_ns_title).setText(R.string.nstation_title)

    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        handleBackPress()
      }
    })
    activeInstance = this@InAppBrowserActivity
    // The campaign extra must be present; later code dereferences campaign with !! throughout.
    campaign = IntentCompat.getParcelableExtra(intent, "INTENT_CAMP_PARCELABLE", Campaign2::class.java)!!
    // Creates the shared presenter lazily on first use and then reuses the same instance.
    if (CampaignPresenter.instance == null) CampaignPresenter.instance = CampaignPresenter()
    presenter = CampaignPresenter.instance
    url = intent.getStringExtra("lurl")
    subParam = intent.getStringExtra("subParam")
    timer = Timer()

    // back 버튼
    findViewById<View>(R.id.iv_back).setOnClickListener { v: View? -> handleBackPress() }

    // title with x 버튼
    val closeBtn = findViewById<View>(R.id.title_close)
    closeBtn.setOnClickListener {
      NStationUtils.finishSdkActivities(this@InAppBrowserActivity)
    }

    webView = findViewById(R.id.web_view)
    timerView = findViewById(R.id.timer_view)
    val timerText = findViewById<TextView>(R.id.timer)
    timerView.visibility = View.INVISIBLE
    webView.settings.javaScriptEnabled = true
    webView.settings.domStorageEnabled = true
    webView.settings.allowFileAccess = true
    val retentionType = campaign!!.retentionType
    // The web client gets the retention type as it was when the page started loading.
    webView.setWebViewClient(CampaignWebViewClient(this, retentionType))
    webView.setWebChromeClient(ProgressChromeClient(this))
    webView.loadUrl(url!!)
    // Only scroll campaigns listen for movement here; time campaigns count through
    // showTimerOverlay and onResume instead.
    if (retentionType == "scroll") {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        // Scroll change listeners need API 23, so older devices fall back to the touch listener
        // below.
        webView.setOnScrollChangeListener { v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
          if (scrollY != lastScrollY) {
            lastScrollY = scrollY
            if (!postPending) {
              postPending = true
              handler?.postDelayed(countdownTask!!, 1000)
            }
            // Debounce: each scroll pushes the check back by 300 ms, so it only runs once
            // scrolling stops, pausing the count through updateOverlayText.
            scrollHandler.removeCallbacks(scrollCheckTask)
            scrollHandler.postDelayed(scrollCheckTask, 300)
          }
        }
      } else {
        // Checks the offset on each move event, since older versions lack scroll change callbacks.
        webView.setOnTouchListener { view: View?, event: MotionEvent? ->
          if (event!!.action == MotionEvent.ACTION_MOVE) {
            val currentY = webView.getScrollY()
            if (currentY != lastScrollY) {
              if (!postPending) {
                postPending = true
                handler?.postDelayed(countdownTask!!, 1000)
              }
              scrollHandler.removeCallbacks(scrollCheckTask)
              scrollHandler.postDelayed(scrollCheckTask, 300)
              lastScrollY = currentY
            }
          }
          // Returning false leaves the touch event to the WebView, so scrolling still works.
          false
        }
      }
    }
    // For example, retentionSec 30 gives 30000; the Int product is stored before any overlay is
    // shown.
    durationMillis = campaign!!.retentionSec * 1000
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    webView.saveState(outState)
    // Keeps the remaining seconds across recreation so the countdown does not restart from
    // retentionSec.
    outState.putLong("secondsLeft", secondsLeft)
  }

  override fun onRestoreInstanceState(savedInstanceState: Bundle) {
    super.onRestoreInstanceState(savedInstanceState)
    webView.restoreState(savedInstanceState)
    secondsLeft = savedInstanceState.getLong("secondsLeft", secondsLeft)
    // Posted so it runs after the restore finishes, leaving canGoBack false and making back go to
    // the exit logic rather than old pages.
    webView.post { webView.clearHistory() }
  }

  /**
   * The dialog has an empty title and a confirm button that only closes it.
   */
  fun showAlert(str: String?) {
    AlertDialog
      .Builder(activeInstance!!)
      .setTitle("")
      .setMessage(str)
      .setPositiveButton(
        R.string.ns_confirm,
        { dialog: DialogInterface?, which: Int -> }
      )
      .setIcon(android.R.drawable.ic_dialog_alert)
      .show()
  }

  override fun onResume() {
    super.onResume()
    val name = InAppBrowserActivity::class.java.name
    NStationUtils.activityFlags[name] = true
    // Not restarted while the exit popup is up, so the count stays paused behind it.
    if (campaign!!.retentionType == "time" && popup?.isShowing != true) {
      // Restarts the countdown after it was cancelled in onPause. This is a no-op until
      // showTimerOverlay has created the handler. Behind the exit popup, its stay button restarts it.
      handler?.postDelayed(countdownTask!!, 1000)
    }
  }

  override fun onPause() {
    if (campaign!!.retentionType == "time") {
      // For time campaigns this removes the pending tick, stopping the count while the screen is
      // hidden, and shows the remaining seconds.
      updateOverlayText()
    }
    super.onPause()
  }

  override fun onDestroy() {
    // handler and countdownTask are set together in showTimerOverlay, so a non-null handler
    // implies a task to remove.
    if (handler != null) {
      handler!!.removeCallbacks(countdownTask!!)
    }
    overlayLayout?.let {
      (it.parent as? ViewGroup)?.removeView(it)
      overlayLayout = null
    }
    popup?.dismiss()
    timer?.cancel()
    NStationUtils.activityFlags[InAppBrowserActivity::class.java.name] = false
    super.onDestroy()
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    // Lets a caller close this activity through a new intent carrying the finish_sdk_activities
    // flag.
    if (intent != null && intent.getBooleanExtra("finish_sdk_activities", false)) {
      finish()
    }
  }

  fun showTimerOverlay(durationMillis: Long) {
    val rootView = findViewById<ViewGroup>(android.R.id.content)
    // Removing an earlier overlay first keeps repeated calls from stacking banners.
    overlayLayout?.let { rootView.removeView(it) }
    overlayLayout = FrameLayout(this).apply {
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
      ).apply {
        gravity = Gravity.TOP
        // Looks up the platform status bar height resource, falling back to 0 if it is absent.
        val statusBarHeight = resources.let { res ->
          val id = res.getIdentifier("status_bar_height", "dimen", "android")
          if (id > 0) res.getDimensionPixelSize(id) else 0
        }
        // Margins and padding here are raw pixels, not density-scaled values.
        topMargin = statusBarHeight + 100
        marginStart = 100
        marginEnd = 100
      }
      setPadding(32, 24, 32, 24)
      // Non-clickable and non-focusable so the banner never takes touches or focus from the page.
      isClickable = false
      isFocusable = false
      isFocusableInTouchMode = false
      background = GradientDrawable().apply {
        cornerRadius = 40f
        // A dark gray fill at 191 of 255 opacity behind the white text.
        setColor(Color.argb(191, 50, 50, 50))
      }
      elevation = 6f
    }
    overlayText = TextView(this).apply {
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
      )
      textAlignment = View.TEXT_ALIGNMENT_CENTER
      gravity = Gravity.CENTER
      setLineSpacing(0f, 1.2f)
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
      setTextColor(Color.WHITE)
    }
    overlayLayout!!.addView(overlayText)
    rootView.addView(overlayLayout)
    // Only a non-positive count is reset, so a value restored from saved state carries on. For
    // example, retentionSec 30 gives durationMillis 30000 and a fresh count of 30.
    if (secondsLeft <= 0) secondsLeft = durationMillis / 1000
    overlayText?.text = buildCountdownMessage(secondsLeft)
    // A new handler and task are made per call; the first tick fires one second later.
    handler = Handler(Looper.getMainLooper())
    countdownTask = CountdownTask(this, rootView)
    handler?.postDelayed(countdownTask!!, 1000)
  }

  val scrollHandler = Handler()
  val scrollCheckTask = Runnable {
    // Runs 300 ms after the last scroll: allows a later scroll to post a new tick, and cancels any
    // tick still pending.
    postPending = false
    updateOverlayText()
  }
  /**
   * Cancels the pending tick and rewrites the banner for the campaign type, so it is both a pause
   * and a refresh.
   */
  fun updateOverlayText() {
    if (handler != null) {
      handler!!.removeCallbacks(countdownTask!!)
    }
    if (overlayText != null) {
      val seconds = secondsLeft.toString() + "초"
      var msg = ""
      if (campaign!!.retentionType == "time") {
        msg = "$seconds 더 기다리면\n리워드가 지급됩니다."
      } else if (campaign!!.retentionType == "scroll") {
        msg = "$seconds 더 페이지를 스크롤해야\n리워드가 지급됩니다."
      }
      val spannable = SpannableString(msg)
      // Colors only the count, for example 12 gives 12초 spanning characters 0 to 3 in the primary
      // color.
      val start = msg.indexOf(seconds)
      val end = start + seconds.length
      spannable.setSpan(
        ForegroundColorSpan(
          resources.getColor(R.color.nstationColorPrimary)
        ),
        start,
        end,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
      )
      // Applies normal weight to the whole text on top of the color span.
      spannable.setSpan(
        StyleSpan(Typeface.NORMAL),
        0,
        msg.length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
      )
      overlayText?.text = spannable
    }
  }

  /**
   * Builds the initial banner text; for 30 it highlights 30초 at the start, the same way
   * updateOverlayText does.
   */
  fun buildCountdownMessage(seconds: Long): SpannableString {
    val secondsStr = seconds.toString() + "초"
    val message = secondsStr + " 동안 페이지 구경시\n리워드가 지급됩니다."
    val spannable = SpannableString(message)
    val start = message.indexOf(secondsStr)
    val end = start + secondsStr.length
    spannable.setSpan(
      ForegroundColorSpan(
        resources.getColor(R.color.nstationColorPrimary)
      ),
      start,
      end,
      Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    spannable.setSpan(
      StyleSpan(Typeface.NORMAL),
      0,
      message.length,
      Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    return spannable
  }
  fun handleBackPress() {
    // Page history comes first; the countdown checks only apply once the WebView cannot go back.
    if (webView.canGoBack()) {
      webView.goBack()
    } else {
      if (campaign!!.retentionType == "scroll") {
        // Scroll campaigns pause the count and ask before leaving while seconds remain.
        if (secondsLeft > 0) {
          updateOverlayText()
          showExitPopup()
        } else {
          finish()
        }
      } else if (secondsLeft == 0L) {
        if (supportFragmentManager.backStackEntryCount > 0) {
          // Clears the whole fragment back stack in one step instead of closing the activity.
          supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } else {
          finish()
        }
      } else {
        updateOverlayText()
        showExitPopup()
      }
    }
  }
  fun showExitPopup() {
    // 기존 팝업이 있으면 dismiss 하지 않고 그대로 사용 (중복 팝업 방지)
    if (popup != null && popup!!.isShowing) {
      return
    }

    val popupView = View.inflate(activeInstance, R.layout.gauge_is_not_full_popup_layout, null)

    val timerView = popupView.findViewById<ProgressBar>(R.id.timer_view)
    val contentTextView = popupView.findViewById<TextView>(R.id.content_tv)
    // Copies the progress from the page's timer bar so the popup shows the same fill.
    timerView.progress = this@InAppBrowserActivity.timerView.progress
    val btnExit = popupView.findViewById<TextView>(R.id.exit_tv)
    val btnStay = popupView.findViewById<TextView>(R.id.stay_tv)

    // 텍스트 크기 조절 (초기 설정)
    contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, 13f, resources.displayMetrics))
    contentTextView.setLineSpacing(0f, 1.0f)
    contentTextView.setMaxLines(2)
    contentTextView.setSingleLine(false)
    contentTextView.setScaleX(1.0f)
    contentTextView.setScaleY(1.0f)
    contentTextView.setTextScaleX(1.0f)

    // 동적 텍스트 크기 조절 (레이아웃 완료 후)
    contentTextView.viewTreeObserver.addOnGlobalLayoutListener(
      TextSizeAdjuster(contentTextView)
    )

    // Full-screen window so the popup covers the page while it is shown.
    popup = PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    btnExit.setOnClickListener { v: View? ->
      popup!!.dismiss()
      if (supportFragmentManager.backStackEntryCount > 0) {
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
      } else {
        finish()
      }
    }
    btnStay.setOnClickListener { v: View? ->
      popup!!.dismiss()
      // Resumes a time countdown that was paused before the popup opened; scroll campaigns resume
      // only when scrolling starts again.
      runOnUiThread { onCountdownTick() }
    }
    popup!!.setBackgroundDrawable(null)
    popup!!.showAtLocation(webView, Gravity.CENTER, 0, 0)
  }

  /**
   * Posts the next tick for time campaigns only; for scroll campaigns it does nothing.
   */
  fun onCountdownTick() {
    if (campaign!!.retentionType == "time") {
      handler?.postDelayed(countdownTask!!, 1000)
    }
  }
}
