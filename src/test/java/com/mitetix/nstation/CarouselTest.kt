/*
 * Drives AdCarouselFragment inside CarouselHostActivity against the rule's HTTP server, and checks
 * what the fragment requests, shows and reports. Helpers reach the ViewPager2's inner RecyclerView
 * to get page views, and they read the server's recorded calls. Tests poll with rule.waitUntil
 * because requests finish on background threads. After each test the placement type and the
 * CampaignPresenter singleton are put back, since the fragment changes both process-wide.
 */
package com.mitetix.nstation

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.IntentCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.mitetix.nstation.common.CampaignPresenter
import com.mitetix.nstation.common.PlacementType
import com.mitetix.nstation.common.SdkConfig
import com.mitetix.nstation.model.Campaign2
import com.mitetix.nstation.ui.activity.DetailActivity
import com.mitetix.nstation.ui.activity.NStationActivity
import com.mitetix.nstation.ui.fragment.AdCarouselReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The campaign carousel: AdCarouselFragment held by a host app's screen, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CarouselTest {
    @get:Rule val rule = StandInRule()

    /** The fragment sets the process-wide placement and presenter: leave them as a fresh process has them. */
    @After fun reset() { SdkConfig.placementType = PlacementType.OFFERWALL; CampaignPresenter.instance = null }

    /**
     * setup() takes the host through create, start and resume, so the fragment is attached when
     * this returns.
     */
    private fun host(): Activity = Robolectric.buildActivity(CarouselHostActivity::class.java).setup().get()
    private fun pager(a: Activity) = a.requireViewById<ViewPager2>(R.id.view_pager)
    private fun pages(a: Activity) = pager(a).adapter?.itemCount ?: 0
    /**
     * ViewPager2 keeps its pages in a RecyclerView, its first child. A holder exists only for
     * pages currently bound, so !! fails for a page that is not laid out.
     */
    private fun page(a: Activity, i: Int) = (pager(a).getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(i)!!.itemView
    private fun text(v: View, id: Int) = v.requireViewById<TextView>(id).text.toString()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Records each /imp call as "campid/ctvid", the pair that identifies one reported page.
     */
    private fun impIds() = rule.server.calls("/imp").map { it.params()["campid"] + "/" + it.params()["ctvid"] }

    @Test
    fun carouselShowsPagesReportsEachOnceAndClicksLikeListRows() {
        // Asks for three campaigns; the /req count parameter checked below must follow this value.
        NStation.setNumberCarouselCampaign(3)
        val a = host()
        // Waits for the pages and also for the first impression, since the first /imp is sent as
        // soon as page 0 shows.
        rule.waitUntil { pages(a) == 3 && impIds().size == 1 }
        val req = rule.server.calls("/req").single().params()
        assertEquals(listOf("12", "3"), listOf(req["mckey"], req["count"]))
        assertEquals("12", rule.server.calls("/visit").single().params()["mckey"])
        assertEquals("N스테이션", text(a.requireViewById(R.id.ad_carousel_view), R.id.tv_ns_title))
        val tabs = a.requireViewById<TabLayout>(R.id.tab_layout)
        assertEquals(3, tabs.tabCount)
        for (i in 0 until 3) assertEquals(R.drawable.tab_selector, shadowOf(tabs.getTabAt(i)!!.view.background).createdFromResId)
        assertEquals(listOf("포인트 퀴즈 참여", "+100 P"), listOf(text(page(a, 0), R.id.tv_name), text(page(a, 0), R.id.tv_point)))

        // Visits pages 1 and 2, then goes back to 0 and to 1 again; the revisits must not be
        // reported a second time.
        for (i in listOf(1, 2, 0, 1)) { pager(a).currentItem = i; idle() }
        rule.waitUntil { impIds().size >= 3 }
        // Gives late request threads time to arrive, so a duplicate impression would be counted
        // before the check.
        Thread.sleep(300); idle()
        // one impression per page; each request runs on its own thread, so arrival order is free
        assertEquals(listOf("101/1011", "102/1021", "103/1031"), impIds().sorted())

        page(a, 0).performClick()   // detailpage 1 -> detail screen
        val detail = shadowOf(a).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        assertEquals(101, IntentCompat.getParcelableExtra(detail, "INTENT_CAMP_PARCELABLE", Campaign2::class.java)!!.campId)

        page(a, 1).performClick()   // else the join: app campaign -> /join, store page, joined
        // The join finishes on a background thread; joinedIds gaining 102 marks that it is done.
        rule.waitUntil { CampaignPresenter.instance!!.joinedIds.contains(102) }
        assertEquals("102", rule.server.calls("/join").single().params()["campid"])
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        assertEquals("설치하기", text(page(a, 1), R.id.tv_reward_button))
        // The broadcast makes the carousel redraw page 1 in its joined state, which changes the
        // button label.
        a.sendBroadcast(Intent("ACTION_CAROUSEL_NOTIFICATION")); idle()
        assertEquals("참여 확인", text(page(a, 1), R.id.tv_reward_button))

        val more = a.requireViewById<View>(R.id.ln_more)
        assertEquals(View.VISIBLE, more.visibility)
        more.performClick()
        assertEquals(NStationActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun closingTheHostReleasesTheCarouselReceiver() {
        val ctl = Robolectric.buildActivity(CarouselHostActivity::class.java).setup()
        // Waits for all five pages, so the destroy happens after loading has finished.
        rule.waitUntil { pages(ctl.get()) == 5 }
        ctl.destroy()
        // After destroy, no AdCarouselReceiver may remain registered with the application.
        assertTrue(shadowOf(rule.context as Application).registeredReceivers.none { it.broadcastReceiver is AdCarouselReceiver })
    }

    @Test
    fun countIsCappedAtFive() {
        // Eight are requested, but both the /req count and the number of tabs stop at five.
        NStation.setNumberCarouselCampaign(8)
        val a = host()
        rule.waitUntil { pages(a) == 5 }
        assertEquals("5", rule.server.calls("/req").single().params()["count"])
        assertEquals(5, a.requireViewById<TabLayout>(R.id.tab_layout).tabCount)
    }

    @Test
    fun moreIsHiddenWithoutOfferwallKey() {
        // Re-initialises with -1 as the second argument; after this the more link must be GONE.
        NStation.init(rule.context, 7, -1, 12, "user-1")
        val a = host()
        rule.waitUntil { pages(a) == 5 }
        assertEquals(View.GONE, a.requireViewById<View>(R.id.ln_more).visibility)
    }

    @Test
    fun failedLoadShowsErrorTextAndRetryReloads() {
        // The first /req fails with HTTP 410, and the error view shows 410 as its code.
        rule.server.failNext("/req", 410)
        val a = host()
        val error = a.requireViewById<View>(R.id.ll_error_refresh)
        rule.waitUntil { error.visibility == View.VISIBLE }
        assertEquals("Error Code : 410", text(error, R.id.tv_error_code))
        assertEquals(View.INVISIBLE, a.requireViewById<View>(R.id.ad_carousel).visibility)

        // Queues the retry's answer before retry is tapped, so the reload consumes this answer.
        rule.server.answerNext("/req", 503, "busy")
        error.requireViewById<View>(R.id.tv_reward_button).performClick()
        // Waits for the second /req and for the code text to change, since the label is updated
        // only after the answer arrives.
        rule.waitUntil { rule.server.calls("/req").size == 2 && text(error, R.id.tv_error_code) != "Error Code : 410" }
        assertEquals("error", text(error, R.id.tv_error_code))   // the HTTP status alone is no JSON

        // A joined id left over from before; a successful reload must clear it.
        CampaignPresenter.instance!!.joinedIds.add(102)
        // A single-campaign answer with pricedecimal 1. The price 1234.56 is shown with grouping
        // and one decimal, as "+1,234.6 P".
        rule.server.answerNext("/req", 200, """{"result":200,"adtype":1,"rewardtype":1,"pricedecimal":1,"camp":[{"campid":105,
            "name":"매장 방문 체크인","rewardprice":1234.56,"pricemark":"P","ctv":[{"ctvid":1051,"nativeurl":""}]}]}""")
        error.requireViewById<View>(R.id.tv_reward_button).performClick()
        rule.waitUntil { pages(a) == 1 }
        idle()
        assertEquals(View.GONE, error.visibility)
        assertEquals("+1,234.6 P", text(page(a, 0), R.id.tv_point))
        assertTrue(CampaignPresenter.instance!!.joinedIds.isEmpty())
    }

    @Test
    fun privacyDialogComesFirst() {
        // The privacy popup must be accepted before the carousel loads.
        NStation.setPrivacyPopup(true)
        val a = host()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("", text(a.requireViewById(R.id.ad_carousel_view), R.id.tv_ns_title))   // the carousel waits
        // Accepting the popup lets the carousel go on and load its five pages.
        dialog.requireViewById<View>(R.id.tv_positive).performClick()
        rule.waitUntil { pages(a) == 5 }
    }
}
