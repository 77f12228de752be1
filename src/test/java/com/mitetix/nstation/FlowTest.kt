/*
 * Checks NStationSDK's flow entry points from a host AppCompat screen after init. setUp waits
 * until adid has been stored in preferences under PREFER_ADID, because flowJoin sends that value
 * as the adid of /join. confirm checks the latest dialog's message and presses its positive
 * button, which is how a flowParticipation prompt is continued.
 */
package com.mitetix.nstation

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.mitetix.nstation.common.CampaignPresenter
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A host app's NStationSDK.init, then flowJoin and flowParticipation. */
@RunWith(RobolectricTestRunner::class)
class FlowTest {
    @get:Rule val rule = StandInRule()
    private lateinit var host: AppCompatActivity
    /**
     * The value is read fresh on each access, because init stores it only after a background step.
     */
    private val adId get() = host.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE).getString("PREFER_ADID", null)

    @Before fun setUp() {
        host = CampaignFixtures.hostActivity()
        NStationSDK.init(host)
        rule.waitUntil { adId != null }
    }

    private fun confirm(message: Int) {
        assertEquals(host.getString(message), CampaignFixtures.dialogText())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs what the button click posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** flowJoin: the carrier join with the stored adid, landing page outside, the partner's agent join. */
    @Test
    fun flowJoinJoins() {
        NStationSDK.setOpenID(host, "open-7")
        // The started intent's data must be the landing page URL for campaign 102.
        NStationSDK.flowJoin(1, 102, 2, 0, "com.example.game")
        assertEquals("${rule.server.url()}/lp/102.html", CampaignFixtures.nextStarted(rule).dataString)
        assertEquals(adId, rule.server.calls("/join").single().params()["adid"])
        // The partner's agent join comes afterwards on its own request, so it is awaited rather
        // than asserted at once.
        rule.waitUntil { rule.server.calls("/agent/join").isNotEmpty() }
    }

    /** flowParticipation: a launchable app is started and (bmcheck 2) polled till done; else the carrier join is offered. */
    @Test
    fun flowParticipationChecks() {
        // Registers a launcher activity for com.example.shop, so the SDK finds the app installed
        // and launchable.
        val launcher = ComponentName("com.example.shop", "com.example.shop.Main")
        shadowOf(host.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(host.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        NStationSDK.flowParticipation(host, 2, 103, 3, 2, "com.example.shop")
        confirm(R.string.ns_start_app)
        assertEquals(launcher, shadowOf(host).nextStartedActivity.component)
        val presenter = CampaignPresenter.instance!!
        // Server state 3 for user-1 and campaign 103 is what the next poll reads.
        rule.server.setState("user-1", 103, 3)
        // Firing a tick by hand makes the countdown poll now instead of waiting out its interval.
        shadowOf(presenter.countdown).invokeTick(5000)
        rule.waitUntil { CampaignFixtures.dialogText() == host.getString(R.string.ns_participation_complete) }
        // Completion clears the presenter's countdown.
        assertNull(presenter.countdown)

        // com.example.game has no launcher activity, so the SDK offers the carrier join instead.
        NStationSDK.flowParticipation(host, 1, 102, 2, 0, "com.example.game")
        confirm(R.string.ns_not_installed)
        assertEquals("${rule.server.url()}/lp/102.html", CampaignFixtures.nextStarted(rule).dataString)
    }
}
