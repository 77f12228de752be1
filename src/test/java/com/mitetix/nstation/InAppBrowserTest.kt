/*
 * Runs InAppBrowserActivity as a join would start it, plays the WebView engine by hand, and steps
 * the main looper in virtual time to check the countdown. open reads campaign rows straight from
 * stubs/campaigns.json and joins through CampaignPresenter.onJoinClick. It then builds the
 * activity from the intent that join started, so the screen sees the same extras a list click
 * gives. loadPage must run before any countdown check, because the overlay and timer appear only
 * after the page finishes loading.
 */
package com.mitetix.nstation

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.mitetix.nstation.common.CampaignPresenter
import com.mitetix.nstation.model.Campaign2
import com.mitetix.nstation.ui.activity.InAppBrowserActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The in-app browser a join opens, its countdown, the exit popup and the conversion at 0. */
@RunWith(RobolectricTestRunner::class)
class InAppBrowserTest {
    @get:Rule
    val standIn = StandInRule()
    /**
     * The shadow of the application, where started activities and sent broadcasts are recorded.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * Advances the paused main looper by that much clock time and runs the timers due within it;
     * for example, 1.5 becomes 1500 ms.
     */
    private fun idle(seconds: Double) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((seconds * 1000).toLong()))

    /** Joins the stand-in's campaign row [id] as a list row's click does; opens the screen the join started. */
    private fun open(id: Int): Pair<Intent, ActivityController<InAppBrowserActivity>> {
        // The path is relative to the test's working directory.
        val rows = JSONObject(File("stubs/campaigns.json").readText()).getJSONArray("camp")
        // first, not single, takes the first row with that campid. adtype and rewardtype are both
        // fixed at 1 here.
        val c = CampaignPresenter.parseCampaignRow((0 until rows.length()).map { rows.getJSONObject(it) }.first { it.getInt("campid") == id }, 1, 1)
        val campaign = Campaign2(c.adType, c.rewardType, c.campId, c.bmId, c.bmCheck, c.name, c.campaignPackage, c.joinDesc, c.rewardDesc, c.cta, c.rewardPrice, c.priceMark, c.nstKey, c.convFlag, c.ctvs, c.browserType, c.retentionSec, c.retentionType)
        // The presenter instance used next is read after init, which is given this freshly set-up
        // activity.
        NStationSDK.init(Robolectric.buildActivity(Activity::class.java).setup().get())
        CampaignPresenter.instance!!.onJoinClick(campaign)
        var started: Intent? = null
        standIn.waitUntil { app.nextStartedActivity?.also { started = it } != null }
        return started!! to Robolectric.buildActivity(InAppBrowserActivity::class.java, started).setup()
    }

    /** Plays the engine: the landing page loads (progress on timer_view) and finishes; waits for the overlay. */
    private fun loadPage(a: InAppBrowserActivity) {
        val web = shadowOf(a.webView)
        // The shadow WebView loads nothing, so the client callbacks are called with the last
        // loaded URL, as a real engine would call them.
        web.webViewClient.onPageStarted(a.webView, web.lastLoadedUrl, null)
        web.webChromeClient!!.onProgressChanged(a.webView, 40)
        assertEquals(View.VISIBLE, a.timerView.visibility)
        // While the page loads, progress below 100 shows on timerView.
        assertEquals(40, a.timerView.progress)
        web.webChromeClient!!.onProgressChanged(a.webView, 100)
        web.webViewClient.onPageFinished(a.webView, web.lastLoadedUrl)
        // The overlay appears only after the page has finished, possibly one looper turn later.
        standIn.waitUntil { a.overlayText != null }
    }

    private fun overlay(a: InAppBrowserActivity) = a.overlayText!!.text.toString()

    @Test
    fun timeCampaignCountsDownAndReportsTheConversion() {
        val (intent, ctl) = open(101)
        val a = ctl.get()
        assertEquals(standIn.server.url() + "/lp/101.html", shadowOf(a.webView).lastLoadedUrl)
        loadPage(a)
        assertEquals("15초 동안 페이지 구경시\n리워드가 지급됩니다.", overlay(a))
        // One second of looper time takes the count from 15 to 14.
        idle(1.0)
        assertEquals("14초 동안 페이지 구경시\n리워드가 지급됩니다.", overlay(a))
        // paused screens do not count
        ctl.pause(); idle(3.0)
        assertEquals(14L, a.secondsLeft)
        ctl.resume(); idle(1.0)
        assertEquals(13L, a.secondsLeft)
        // Thirteen more seconds bring the count to 0, which shows the success text and hides the
        // timer.
        idle(13.0)
        assertEquals("정상적으로 참여하셨습니다.", overlay(a))
        assertEquals(View.GONE, a.timerView.visibility)
        idle(1.5)
        // Another 1.5 s removes the overlay.
        assertNull(a.overlayLayout)
        // The dialog appears once /conv has answered.
        standIn.waitUntil { ShadowDialog.getLatestDialog() != null }
        val conv = standIn.server.calls("/conv").single().params()
        assertEquals("101", conv["campid"])
        assertEquals(intent.getStringExtra("subParam"), conv["subparam"])
        assertEquals(100.0, standIn.server.points("user-1"), 0.0)
        assertEquals(a.getString(R.string.ns_user_has_already_participated_check_event_page),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        // After the conversion, both the list and the carousel are told to refresh.
        assertTrue(app.broadcastIntents.map { it.action }.containsAll(listOf("action_list_change", "action_carousel_change")))
        // leaving and coming back after the end reports nothing again
        ctl.pause(); ctl.resume(); idle(2.0); Thread.sleep(500); idle(0.1)
        assertEquals(1, standIn.server.calls("/conv").size)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun scrollCampaignCountsOnlyWhileThePageScrolls() {
        val a = open(104).second.get()
        loadPage(a)
        // Campaign 104 counts only while the page scrolls, and it starts with 10 s left.
        assertEquals("10초 더 페이지를 스크롤해야\n리워드가 지급됩니다.", overlay(a))
        // Five idle seconds without scrolling leave the count at 10.
        idle(5.0)
        assertEquals(10L, a.secondsLeft)
        // Eleven scroll steps 0.2 s apart make about 2.2 s of scrolling, and the two whole seconds
        // counted leave 8.
        for (i in 1..11) { a.webView.scrollTo(0, i * 40); idle(0.2) }
        assertEquals(8L, a.secondsLeft)
        // Without scrolling, the next 3 s count nothing.
        idle(3.0)
        assertEquals("8초 더 페이지를 스크롤해야\n리워드가 지급됩니다.", overlay(a))
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.popup!!.isShowing)
        a.popup!!.contentView.findViewById<View>(R.id.exit_tv).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun backBeforeTheEndAsksAndStayGoesOnCounting() {
        val ctl = open(107).second
        val a = ctl.get()
        loadPage(a)
        idle(2.0)
        // Back before the count reaches 0 opens the exit popup instead of finishing.
        a.onBackPressedDispatcher.onBackPressed()
        val popup = a.popup!!
        assertTrue(popup.isShowing)
        assertFalse(a.isFinishing)
        assertEquals(100, popup.contentView.findViewById<ProgressBar>(R.id.timer_view).progress)
        // nor does leaving and coming back start counting behind the popup
        ctl.pause(); ctl.resume()
        idle(3.0)
        // Campaign 107 starts at 10. Two seconds were counted before the popup and none behind it,
        // which leaves 8.
        assertEquals(8L, a.secondsLeft)
        popup.contentView.findViewById<View>(R.id.stay_tv).performClick()
        assertFalse(popup.isShowing)
        idle(1.0)
        // Stay resumes the count, and one more second gives 7.
        assertEquals(7L, a.secondsLeft)
        a.onBackPressedDispatcher.onBackPressed()
        a.popup!!.contentView.findViewById<View>(R.id.exit_tv).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun remainingSecondsSurviveRecreation() {
        val ctl = open(107).second
        loadPage(ctl.get())
        idle(3.0)
        // recreate destroys and rebuilds the activity. The 10 - 3 = 7 seconds still left must
        // carry over into the new instance.
        ctl.recreate()
        val again = ctl.get()
        // The new instance loads the page again before its overlay exists.
        loadPage(again)
        assertEquals("7초 동안 페이지 구경시\n리워드가 지급됩니다.", overlay(again))
    }
}
