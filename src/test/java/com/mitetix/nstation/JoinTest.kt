/*
 * Drives CampaignPresenter.onJoinClick against StandInServer and checks each branch by what it
 * leaves behind: the started ACTION_VIEW intent, the dialog or toast text, the calls the server
 * recorded and the points it credited. setUp builds a host activity and a new presenter, publishes
 * it as CampaignPresenter.instance and initializes it with the host, and every test needs this
 * before its first click. Server answers land on the main looper, so each check after a click goes
 * through rule.waitUntil, which idles that looper until the condition holds or five seconds pass.
 */
package com.mitetix.nstation

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.mitetix.nstation.common.CampaignPresenter
import com.mitetix.nstation.network.RewardMap
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** CampaignPresenter.onJoinClick and what follows, from a host screen or the detail screen. */
@RunWith(RobolectricTestRunner::class)
class JoinTest {
    /**
     * The rule's before runs ahead of setUp, so the server, the SDK keys, the Android id and the
     * carrier that come back in the /join parameters are in place before the presenter is built.
     */
    @get:Rule val rule = StandInRule()
    private lateinit var host: AppCompatActivity
    private lateinit var presenter: CampaignPresenter

    @Before fun setUp() {
        host = CampaignFixtures.hostActivity()
        // Stored both in the field and in the static instance, so code that reaches the presenter
        // through CampaignPresenter.instance and the test act on one object; StandInRule.before
        // has already set that static to null.
        presenter = CampaignPresenter().also { CampaignPresenter.instance = it; it.initialize(host) }
    }

    private fun string(id: Int) = host.getString(id)
    /**
     * Expected landing page: the server's root url plus /lp/<campid>.html, so campaign 201 gives
     * <url>/lp/201.html.
     */
    private fun landing(campId: Int) = "${rule.server.url()}/lp/$campId.html"
    /**
     * Matches the resolved text because ShadowToast keeps only the text of the latest toast, not
     * its resource id.
     */
    private fun toasted(id: Int) = rule.waitUntil { ShadowToast.getTextOfLatestToast() == string(id) }

    /** /join with the SDK's parameters; browsertype 2 opens the page outside; an nstkey answer is rewarded. */
    @Test
    fun joinOpensLandingOrRewardsAtOnce() {
        presenter.onJoinClick(CampaignFixtures.listCampaign(rule, 201))
        val view = CampaignFixtures.nextStarted(rule)
        // Action and url are compared as one list, so a failure shows both.
        assertEquals(listOf(Intent.ACTION_VIEW, landing(201)), listOf(view.action, view.dataString))
        // single() also proves that the click sent exactly one /join.
        val sent = rule.server.calls("/join").single().params()
        // mkey 7 and user-1 come from NStation.init in StandInRule, and SKT and a1b2c3d4 come from
        // the SIM operator name and Android id it sets.
        assertEquals(listOf("7", "201", "user-1", "2011", "android", "SKT", "a1b2c3d4"),
            listOf("mkey", "campid", "userid", "ctvid", "os", "carrier", "accid").map { sent[it] })

        // Campaign 105 is rewarded at join: no page opens, the completion dialog appears and the
        // server credits user-1 with 30 points.
        presenter.onJoinClick(CampaignFixtures.listCampaign(rule, 105))
        rule.waitUntil { CampaignFixtures.dialogText() == string(R.string.ns_participation_complete) }
        assertEquals(30.0, rule.server.points("user-1"), 0.0)
    }

    /** RewardMap's code groups: 509 shows the pending reward, a mapped code its message in a dialog, others a toast. */
    @Test
    fun joinRefusalsByCode() {
        val c = CampaignFixtures.listCampaign(rule, 201)
        presenter.onJoinClick(c)
        CampaignFixtures.nextStarted(rule)
        // A second click on the already joined campaign is refused with 509, and the dialog shows
        // the pending reward, here 1500P.
        presenter.onJoinClick(c)
        rule.waitUntil { CampaignFixtures.dialogText()?.contains("(1500P)") == true }
        // Dismissed before the next refusal, so only the new dialog is open when its text is read.
        ShadowDialog.getLatestDialog().dismiss()
        // failNext affects only the next /join; 410 is a key of RewardMap, so its mapped string is
        // expected in a dialog.
        rule.server.failNext("/join", 410)
        presenter.onJoinClick(c)
        rule.waitUntil { CampaignFixtures.dialogText() == string(RewardMap()["410"]!!) }
        // This code is expected to fall through to the generic toast rather than a dialog.
        rule.server.failNext("/join", 418)
        presenter.onJoinClick(c)
        toasted(R.string.ns_not_participation_campaign)
    }

    /** bm 2/3 with the app installed asks /state: states 1, 2, 4, 5 toast, 3 requests the reward. */
    @Test
    fun installedAppAsksState() {
        // With the campaign's package installed, onJoinClick asks /state instead of sending /join.
        shadowOf(host.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.game" })
        val c = CampaignFixtures.listCampaign(rule, 102)
        for ((state, message) in listOf(1 to R.string.ns_uninstall_retry, 2 to R.string.ns_user_has_successfully_participated,
                4 to R.string.ns_user_has_already_participated, 5 to R.string.ns_accumulation_expiration)) {
            // setState fixes what /state answers for this user and campaign; each state must show
            // its own toast before the loop moves on.
            rule.server.setState("user-1", 102, state)
            presenter.onJoinClick(c)
            toasted(message)
        }
        // State 3 credits the reward directly: points reach 300, and none of the five clicks sent
        // /join.
        rule.server.setState("user-1", 102, 3)
        presenter.onJoinClick(c)
        rule.waitUntil { rule.server.points("user-1") == 300.0 }
        assertTrue(rule.server.calls("/join").isEmpty())
    }

    /** Carrier join (detail screen): page outside, participation check, agent join, /inst for the own package only. */
    @Test
    fun carrierJoinReportsInstall() {
        // This open id must come back as the openid parameter of /agent/join.
        NStationSDK.setOpenID(host, "open-7")
        val (detail, join) = CampaignFixtures.detailButton(rule, 102)
        join.performClick()
        assertEquals(landing(102), CampaignFixtures.nextStarted(rule).dataString)
        rule.waitUntil { rule.server.calls("/agent/join").isNotEmpty() }
        assertEquals("open-7", rule.server.calls("/agent/join").single().params()["openid"])
        // After the agent join, the button shows the participation-check text and campaign 102 is
        // recorded in joinedIds, which the install handling below relies on.
        assertEquals(string(R.string.ns_participation_check), join.text.toString())
        assertTrue(102 in presenter.joinedIds)

        // Two package-added broadcasts; only the second names the campaign's package, and the
        // first must not cause an /inst call.
        for (pkg in listOf("com.example.other", "com.example.game"))
            detail.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg")))
        rule.waitUntil { rule.server.calls("/inst").isNotEmpty() }
        // Pause after the first /inst so that a second report, if one were sent, would be recorded
        // before single() counts.
        Thread.sleep(200)
        assertEquals("102", rule.server.calls("/inst").single().params()["campid"])

        // A click after the install report opens the not-installed dialog at once, with no wait.
        join.performClick()
        assertEquals(string(R.string.ns_not_installed), CampaignFixtures.dialogText())
    }

    /** bmcheck 1: CampaignTimer polls /state, a click meanwhile only toasts; state 3 turns the detail button to accumulate. */
    @Test
    fun carrierJoinPollsState() {
        val join = CampaignFixtures.detailButton(rule, 103).second
        join.performClick()
        assertEquals(landing(103), CampaignFixtures.nextStarted(rule).dataString)
        // The first click started the countdown; the test grabs it now because the presenter sets
        // it to null once state 3 arrives.
        val timer = presenter.countdown!!
        // A click while polling only shows the waiting toast and sends no second /join.
        join.performClick()
        assertEquals(string(R.string.ns_participation_waiting), ShadowToast.getTextOfLatestToast())
        assertEquals(1, rule.server.calls("/join").size)

        rule.server.setState("user-1", 103, 3)
        // Fires one tick of the timer directly instead of waiting in real time; that tick asks
        // /state and gets state 3.
        shadowOf(timer).invokeTick(5000)
        rule.waitUntil { join.text.toString() == string(R.string.ns_accumulate) }
        assertNull(presenter.countdown)
        join.performClick()
        rule.waitUntil { CampaignFixtures.dialogText() == string(R.string.ns_participation_complete) }
        // The accumulate click credits 250 points for campaign 103.
        assertEquals(250.0, rule.server.points("user-1"), 0.0)
    }
}
