/*
 * Each test reaches the offerwall as a host app would: it calls NStation.startNStationActivity
 * from a plain Activity, then builds NStationActivity from the intent that call started, while
 * StandInRule's server answers the SDK. Rows are identified by their shown name, which is mapped
 * back to a campid through the data file the server also reads. Checks are made both on the views
 * and on the calls the server recorded. The helpers see only attached RecyclerView children, so
 * the class-wide 3000dp-tall screen keeps every row laid out. open() replaces ctl, so a, rv and
 * header always mean the newest offerwall.
 */
package com.mitetix.nstation.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.mitetix.nstation.NStation
import com.mitetix.nstation.R
import com.mitetix.nstation.StandInRule
import com.mitetix.nstation.common.Logger
import com.mitetix.nstation.model.Campaign2
import com.mitetix.nstation.ui.activity.DetailActivity
import com.mitetix.nstation.ui.activity.NStationActivity
import com.mitetix.nstation.ui.activity.WebViewActivity
import com.mitetix.nstation.ui.adapter.BenefitsViewHolder
import com.mitetix.nstation.ui.adapter.EmptyViewHolder
import com.mitetix.nstation.ui.control.LoopingViewPager
import com.mitetix.nstation.ui.dialog.PrivacyDialog
import com.mitetix.standin.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The offerwall from NStation.startNStationActivity, its settings, consent and close. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class OfferwallTest {
    @get:Rule val standIn = StandInRule()
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    private val server get() = standIn.server
    private lateinit var ctl: ActivityController<NStationActivity>
    private val a get() = ctl.get()
    private val rv get() = a.findViewById<RecyclerView>(R.id.rv_list)
    /**
     * Keys are the names shown in tv_name. If a name repeats across the four lists, associate
     * keeps only its last campid. The relative path needs the project root as the working
     * directory.
     */
    private val names = JSONObject(File("stubs/campaigns.json").readText()).let { d ->
        listOf("camp", "housemd", "bannerofferwall", "bannercpsda").flatMap { k -> d.getJSONArray(k).let { l -> (0 until l.length()).map { l.getJSONObject(it) } } }
            .associate { it.getString("name") to it.getInt("campid") }
    }

    /**
     * Turns Logger debug output off after every test, so a test that enabled it does not leave it
     * on for the next.
     */
    @After fun quiet() { Logger.debugEnabled = false }

    /**
     * Advances the main looper by 20 ms of virtual time, so posted and briefly delayed UI work
     * runs after a click.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** The host calls NStation.startNStationActivity; the started offerwall is built and, with [load], its list awaited. */
    private fun open(load: Boolean = true): NStationActivity {
        NStation.startNStationActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        // The intent is popped from the application's queue of started activities, and its extras
        // reach the new activity.
        ctl = Robolectric.buildActivity(NStationActivity::class.java, app.nextStartedActivity).setup()
        // load = false lets a test see the screen before any rows arrive, as with the privacy
        // dialog or an unreachable server.
        if (load) standIn.waitUntil { ids().isNotEmpty() }
        return a
    }

    /**
     * childCount counts attached views only; sorting by layoutPosition gives the on-screen order.
     */
    private fun holders() = (0 until rv.childCount).map { rv.getChildViewHolder(rv.getChildAt(it)) }.sortedBy { it.layoutPosition }
    /**
     * The header and footer have no tv_name and drop out, as does any name missing from the data
     * file.
     */
    private fun ids() = holders().mapNotNull { h -> h.itemView.findViewById<TextView?>(R.id.tv_name)?.let { names[it.text.toString()] } }
    /**
     * Throws NoSuchElementException if that campaign's row is not laid out.
     */
    private fun row(id: Int) = holders().map { it.itemView }.first { names[it.findViewById<TextView?>(R.id.tv_name)?.text.toString()] == id }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * This holds only while the list is scrolled to the top.
     */
    private val header get() = holders().first() as BenefitsViewHolder
    private fun impIds() = server.calls("/imp").map { it.params()["campid"]!!.toInt() }
    private fun started(cls: Class<*>): Intent {
        var i: Intent? = null
        // Each poll pops one started intent, so intents for other screens queued ahead of the
        // wanted one are consumed and lost.
        standIn.waitUntil { app.nextStartedActivity?.also { i = it }?.component?.className == cls.name }
        return i!!
    }

    @Test
    fun offerwallShowsTheServersList() {
        // This is set before open so that the offerwall shows it as its toast.
        NStation.setToastMsg("오늘도 혜택 받아가세요")
        open()
        assertEquals("오늘도 혜택 받아가세요", text(ShadowToast.getLatestToast().view!!, R.id.log_toast_text))
        assertEquals("user-1", server.calls("/visit").single().params()["userid"])
        // header, the rows that pass targeting (106 needs a partner app) with house rows at ranks 1 and 3, footer
        assertEquals(listOf(301, 108, 302, 101, 102, 103, 105, 107, 104), ids())
        assertTrue(holders().first() is BenefitsViewHolder && holders().last() is EmptyViewHolder)
        // Nine campaign rows plus the header and footer.
        assertEquals(11, rv.adapter!!.itemCount)
        // native image row, icon row (no native image), reward and CTA; a convflag row is ready to accumulate
        assertEquals(View.VISIBLE, row(101).findViewById<View>(R.id.ll_native).visibility)
        assertEquals(View.GONE, row(101).findViewById<View>(R.id.iv_icon).visibility)
        assertEquals(View.GONE, row(104).findViewById<View>(R.id.ll_native).visibility)
        assertEquals("+100 P", text(row(101), R.id.tv_point))
        assertEquals("참여하기", text(row(101), R.id.tv_reward_button))
        assertEquals("포인트 적립", text(row(108), R.id.tv_reward_button))
        // Native images load asynchronously from the server's /img path, so the test waits for the
        // drawable.
        standIn.waitUntil { row(101).findViewById<ImageView>(R.id.iv_native).drawable != null }
        // the benefits total (every accepted campaign) in the popup
        val popup = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertEquals("5,710 P", popup.findViewById<TextView>(R.id.tv_popup_coins_value)!!.text.toString())
        // one impression per campaign and the first banner, however often rows are rebound
        standIn.waitUntil { impIds().size == 10 }
        // Every row is rebound, then 300 ms of real time passes so that any repeated /imp reaches
        // the server before the sorted comparison, where it would show up as a duplicate.
        rv.adapter!!.notifyDataSetChanged(); settle()
        Thread.sleep(300); settle()
        assertEquals((ids() + 401).sorted(), impIds().sorted())
        // title bar: subtitle hidden, inquiry page, benefits-received page, back
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(R.id.tv_ns_title_sub, R.id.iv_inquiry).map { a.findViewById<View>(it).visibility })
        a.findViewById<View>(R.id.iv_inquiry).performClick()
        // The inquiry page opens in WebViewActivity at the CDN host, with the media key in its
        // query.
        assertTrue(started(WebViewActivity::class.java).getStringExtra("lurl")!!.startsWith(server.cdnUrl() + "reward-inquiry.html?mkey=7"))
        header.llBenefitsReceived.performClick()
        assertTrue(started(WebViewActivity::class.java).getStringExtra("lurl")!!.startsWith(server.cdnUrl() + "reward-list.html?mkey=7"))
        a.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun settingsReachRequestsAndScreens() {
        // All settings are made before open, so the first /req and the first binding already
        // reflect them.
        NStation.setAge(30); NStation.setGender(NStation.TYPE_GENDER_WOMAN); NStation.setCbparam("cb-9")
        NStation.setListType(NStation.TYPE_LIST_ICON); NStation.setBenefitsType(NStation.TYPE_BENEFITS_DISPLAY_LIST_TOP)
        NStation.setFooterVisibility(false); NStation.setCategoryVisibility(false); NStation.setPurchaseBenefitsVisibility(false)
        NStation.setAppIcon(R.drawable.logo); NStation.setDebugEnabled(true)
        open()
        val req = server.calls("/req").single().params()
        // TYPE_GENDER_WOMAN goes out as gender 2.
        assertEquals(listOf("30", "2", "SKT"), listOf(req["age"], req["gender"], req["carrier"]))
        assertEquals(View.GONE, row(101).findViewById<View>(R.id.ll_native).visibility)
        assertEquals(View.VISIBLE, row(101).findViewById<View>(R.id.iv_icon).visibility)
        assertEquals(View.VISIBLE, row(101).findViewById<View>(R.id.iv_cta).visibility)
        assertNotNull(row(101).findViewById<ImageView>(R.id.iv_cta).drawable)
        // With the footer off, there are nine rows plus the header only.
        assertEquals(10, rv.adapter!!.itemCount)
        assertTrue(holders().last() !is EmptyViewHolder)
        assertEquals(View.GONE, header.chipSrv.visibility)
        assertEquals(View.GONE, a.findViewById<TabLayout>(R.id.tabs).visibility)
        // With the benefits shown at the list top, the total sits in the header and no
        // bottom-sheet popup opens.
        assertEquals(View.VISIBLE, header.clCanReceiveBenefits.visibility)
        assertEquals("5,710 P", header.tvCoinsValue.text.toString())
        assertTrue(ShadowDialog.getShownDialogs().none { it is BottomSheetDialog })
        // setDebugEnabled(true) makes this tag appear in the log.
        assertTrue(ShadowLog.getLogs().any { it.tag == "MLog NStationFragment" })
        // cbparam goes with the join
        row(104).findViewById<View>(R.id.cv_cta).performClick()
        // The join reaches the server asynchronously, so the test waits for it.
        standIn.waitUntil { server.calls("/join").isNotEmpty() }
        assertEquals("cb-9", server.calls("/join").single().params()["cbparam"])
    }

    @Test
    fun privacyConsentComesFirst() {
        NStation.setPrivacyPopup(true)
        // With the popup enabled, the consent dialog must appear before any /req is sent.
        open(load = false); settle()
        val dialog = ShadowDialog.getLatestDialog() as PrivacyDialog
        assertTrue(server.calls("/req").isEmpty())
        dialog.findViewById<View>(R.id.tv_positive).performClick()
        // Consent is kept in the NStationSDK shared preferences, and that is what lets the next
        // open skip the dialog.
        assertTrue(a.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE).getBoolean("PREFER_PRIVACY_AGREE", false))
        standIn.waitUntil { ids().isNotEmpty() }
        // agreed: the next offerwall loads at once; a fresh user who declines leaves
        open(); assertTrue(ShadowDialog.getLatestDialog() !is PrivacyDialog)
        // Removing the key makes the user first-time again.
        a.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE).edit().remove("PREFER_PRIVACY_AGREE").apply()
        open(load = false); settle()
        (ShadowDialog.getLatestDialog() as PrivacyDialog).findViewById<View>(R.id.tv_negative).performClick()
        // a is the third offerwall here, because each open() replaced ctl.
        assertTrue(a.isFinishing)
    }

    @Test
    fun closeButtonFinishesEverySdkScreen() {
        open()
        row(101).findViewById<View>(R.id.cv_cta).performClick()
        // Clicking 101's CTA opens its detail screen rather than sending a join.
        val detail = Robolectric.buildActivity(DetailActivity::class.java, started(DetailActivity::class.java)).setup()
        a.findViewById<View>(R.id.title_close).performClick()
        // Close starts each SDK screen again with finish_sdk_activities set. Robolectric does not
        // deliver these intents, so the queue is drained until it gives null and each intent is
        // passed to the matching screen's onNewIntent.
        val sent = generateSequence { app.nextStartedActivity }.filter { it.getBooleanExtra("finish_sdk_activities", false) }.toList()
        sent.forEach { i -> (if (i.component!!.className == DetailActivity::class.java.name) detail else ctl).newIntent(i) }
        assertTrue(detail.get().isFinishing && a.isFinishing)
    }

    @Test
    fun targetingDropsRowsByInstalledPackages() {
        val pm = shadowOf(standIn.context.packageManager)
        // Both packages are installed before open. Then 106, which needs the partner app, shows
        // and 107 is dropped.
        listOf("com.example.partner", "com.example.rival").forEach { pm.installPackage(PackageInfo().apply { packageName = it }) }
        open()
        assertTrue(106 in ids() && 107 !in ids())
    }

    @Test
    fun sortCyclesAndHouseRowsKeepTheirRanks() {
        open()
        val label = header.tvSort
        // Each click moves to the next sort order, and the third click returns to the recommended
        // order of the first load. In every order the first three ids stay put.
        val orders = listOf("높은 금액순" to listOf(301, 108, 302, 102, 103, 101, 104, 107, 105),
            "낮은 금액순" to listOf(301, 108, 302, 105, 107, 104, 101, 103, 102),
            "추천순" to listOf(301, 108, 302, 101, 102, 103, 105, 107, 104))
        for ((name, order) in orders) {
            // settle lets the re-sorted list lay out before ids() reads it.
            header.llSort.performClick(); settle()
            assertEquals(name, label.text.toString())
            assertEquals(order, ids())
        }
    }

    @Test
    fun chipsFilterByTypeAndShowOnlyTypesPresent() {
        server.setState("user-1", 104, 4)   // the only SNS campaign is rewarded before the first load
        open()
        val chips = header.chipSrv
        // The server drops a state-4 campaign from /req, so no SNS row exists and its chip stays
        // hidden.
        assertEquals(View.GONE, chips.findViewById<View>(R.id.chip_subscribe_sns).visibility)
        chips.findViewById<View>(R.id.chip_quick_join).performClick(); settle()
        assertEquals(listOf(102, 103), ids())
        chips.findViewById<View>(R.id.chip_entire).performClick(); settle()
        // The entire filter shows the nine rows minus 104.
        assertEquals(8, ids().size)
        chips.findViewById<View>(R.id.chip_join).performClick(); settle()
        assertEquals(listOf(301, 108, 302, 101), ids())
        // the quick-join campaigns are rewarded; the list-change broadcast reloads under the join
        // filter and their chip goes
        server.setState("user-1", 102, 4); server.setState("user-1", 103, 4)
        a.sendBroadcast(Intent("action_list_change"))
        // The reload counts as done once the second /req is recorded and no dialog of exactly the
        // Dialog class is still showing.
        standIn.waitUntil { server.calls("/req").size == 2 && ShadowDialog.getShownDialogs().none { it.javaClass == Dialog::class.java && it.isShowing } }
        settle()
        assertEquals(listOf(301, 108, 302, 101), ids())
        // Rewarded campaigns leave the reloaded list, so the quick-join type has no rows left and
        // its chip hides.
        assertEquals(View.GONE, header.chipSrv.findViewById<View>(R.id.chip_quick_join).visibility)
    }

    @Test
    fun tabsSwitchBetweenGeneralAndCpsLists() {
        open()
        val tabs = a.findViewById<TabLayout>(R.id.tabs)
        // Tab 1 shows the CPS rows: the price sits under the name and the reward on the button,
        // there are no chips and only one banner dot.
        tabs.selectTab(tabs.getTabAt(1)); settle()
        assertEquals(listOf(303, 202, 201), ids())
        assertEquals(listOf("49,000원", "1,500 P"), listOf(text(row(201), R.id.tv_sub_name), text(row(201), R.id.tv_reward_button)))
        assertEquals(View.GONE, header.chipSrv.visibility)
        assertEquals(1, header.cspiBanner.llUnselectedIndicators.childCount)
        // a reload keeps the selected tab's lists
        a.sendBroadcast(Intent("action_list_change"))
        standIn.waitUntil { server.calls("/req").size == 2 && ShadowDialog.getShownDialogs().none { it.javaClass == Dialog::class.java && it.isShowing } }
        settle()
        assertEquals(listOf(303, 202, 201), ids())
        tabs.selectTab(tabs.getTabAt(0)); settle()
        assertEquals(9, ids().size)
    }

    @Test
    fun failedLoadShowsErrorAndRetryLoads() {
        // The SDK's hosts carry this port, so the restarted server must listen on it again.
        val port = server.port()
        // With nothing listening the load fails with a ConnectException, whose class name the
        // screen shows as the error code.
        server.stop()
        open(load = false)
        val error = a.findViewById<View>(R.id.ll_error_refresh)
        standIn.waitUntil { error.visibility == View.VISIBLE }
        assertEquals("java.net.ConnectException", text(a.findViewById(android.R.id.content), R.id.tv_error_code))
        // A new server starts with an empty call log, hence the count of exactly one below.
        standIn.server = StandInServer.start(port)
        // failNext answers HTTP 200 with result 401, so this error comes from the result code, not
        // from the transport.
        server.failNext("/req", 401)
        // With no rows bound, findViewById reaches the error layout's retry button.
        a.findViewById<View>(R.id.tv_reward_button).performClick()
        standIn.waitUntil { server.calls("/req").size == 1 && text(error, R.id.tv_error_code) == "Error Code : 401" }
        a.findViewById<View>(R.id.tv_reward_button).performClick()
        standIn.waitUntil { ids().isNotEmpty() }
        assertEquals(View.GONE, error.visibility)
    }

    @Test
    fun bannerPagesMapToBannersAndMoveTheHighlighter() {
        open()
        val pager: LoopingViewPager = header.lvpBanner
        val dots = header.cspiBanner.llUnselectedIndicators
        // Two banners in a looping pager give four pages, one mirror at each end, and the pager
        // starts on page 1, the first real banner.
        assertEquals(listOf(4, 2, 1), listOf(pager.adapter!!.count, dots.childCount, pager.currentItem))
        // page 0 mirrors the last banner: its impression, the highlighter on the last dot
        pager.setCurrentItem(0, false); settle()
        standIn.waitUntil { 402 in impIds() }
        assertEquals(dots.getChildAt(1).x, header.cspiBanner.highlighterView!!.x)
        // This checks that the dots are laid out, so the equality above does not pass merely as 0
        // equal to 0.
        assertTrue(dots.getChildAt(1).x > 0)
        // the page after the last mirrors the first
        pager.setCurrentItem(3, false); settle()
        assertEquals(dots.getChildAt(0).x, header.cspiBanner.highlighterView!!.x)
        // a page's click does what its banner's row would: 402 joins, 401 opens its detail page
        (pager.adapter!!.instantiateItem(pager, 0) as View).performClick()
        standIn.waitUntil { server.calls("/join").isNotEmpty() }
        assertEquals("402", server.calls("/join").single().params()["campid"])
        (pager.adapter!!.instantiateItem(pager, 3) as View).performClick()
        assertEquals(401, started(DetailActivity::class.java).getParcelableExtra<Campaign2>("INTENT_CAMP_PARCELABLE")!!.campId)
    }

    @Test
    @Config(qualifiers = "w400dp-h500dp")
    fun topButtonAppearsOnceScrolledAndScrollsBack() {
        // This method's @Config replaces the class's tall screen with a 500dp-high one, so 800 px
        // of scrolling is possible.
        open()
        val top = a.findViewById<View>(R.id.iv_top)
        assertEquals(View.GONE, top.visibility)
        rv.scrollBy(0, 800); settle()
        assertEquals(View.VISIBLE, top.visibility)
        top.performClick(); settle()
        assertTrue(!rv.canScrollVertically(-1) && top.visibility == View.GONE)
    }
}
