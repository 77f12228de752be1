/*
 * Follows one detailpage-1 campaign from the /req answer into DetailActivity. The test covers the
 * texts the screen shows and its coloured amount span, and the /view request that enables the join
 * button. It also covers the in-app browser the join starts, the conversion the server credits,
 * and the broadcast that closes the screen. All data comes from CampaignFixtures, so the screen
 * gets the same Campaign2 and notice the list would give it.
 */
package com.mitetix.nstation

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.IntentCompat
import com.mitetix.nstation.common.CampaignPresenter
import com.mitetix.nstation.model.Campaign2
import com.mitetix.nstation.ui.activity.InAppBrowserActivity
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A detailpage 1 row opens DetailActivity: the row shown, /view sent, join, the finish broadcast. (Carrier buttons: JoinTest.) */
@RunWith(RobolectricTestRunner::class)
class DetailTest {
    @get:Rule val rule = StandInRule()

    @Test
    fun detailShowsRowSendsViewAndJoins() {
        val answer = CampaignFixtures.reqAnswer(rule)
        val campaign = CampaignFixtures.listCampaign(rule, 101, answer)
        // The notice shown at tv_join_desc is taken from the same /req answer.
        val controller = CampaignFixtures.openDetail(rule, campaign, answer.getString("noticecontents"))
        val detail = controller.get()
        fun text(id: Int) = detail.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("포인트 퀴즈 참여", "참여하기", "퀴즈 페이지에서 15초 머무르면 적립됩니다.", answer.getString("noticecontents")),
            listOf(text(R.id.tv_name), text(R.id.tv_join), text(R.id.tv_how_participate), text(R.id.tv_join_desc)))
        val sub = detail.findViewById<TextView>(R.id.tv_sub_name).text as Spanned
        // There is exactly one ForegroundColorSpan, and it covers the reward amount; the text
        // before it is the description.
        val amount = sub.getSpans(0, sub.length, ForegroundColorSpan::class.java).single()
        assertEquals(detail.getColor(R.color.nstationColorPrimary), amount.foregroundColor)
        // Both parts are trimmed so spacing around the span does not matter, and the expected
        // string joins them with "|".
        assertEquals("퀴즈 페이지 15초 보기|100P", sub.substring(0, sub.getSpanStart(amount)).trim() + "|" +
            sub.substring(sub.getSpanStart(amount), sub.getSpanEnd(amount)).trim())
        assertEquals(View.GONE, detail.findViewById<View>(R.id.iv_icon).visibility)

        // convflag 0: after /view the button joins; browsertype 1 opens the in-app browser
        val join = detail.findViewById<TextView>(R.id.tv_join)
        rule.waitUntil { join.hasOnClickListeners() }
        assertEquals("1011", rule.server.calls("/view").single().params()["ctvid"])
        join.performClick()
        val started = CampaignFixtures.nextStarted(rule)
        assertEquals(InAppBrowserActivity::class.java.name, started.component!!.className)
        // lurl is the landing page URL for campaign 101 on the rule's server.
        assertEquals("${rule.server.url()}/lp/101.html", started.getStringExtra("lurl"))
        val camp = IntentCompat.getParcelableExtra(started, "INTENT_CAMP_PARCELABLE", Campaign2::class.java)!!
        // the subparam taken from convurl is the one the server rewards through /conv
        CampaignPresenter.instance!!.requestConv(camp, started.getStringExtra("subParam")!!)
        // The server credits 100 points to user-1 once the conversion with that subparam arrives.
        rule.waitUntil { rule.server.points("user-1") == 100.0 }

        // The receiver runs only when the main looper is idled, and it then finishes the screen.
        detail.sendBroadcast(Intent("action_detail_finish"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(detail.isFinishing)
        controller.destroy()
    }
}
