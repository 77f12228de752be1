/*
 * Builds the setup steps the join tests share. It fetches the /req campaign answer through
 * ApiClient, turns one of its "camp" rows into the Campaign2 the list would pass, starts
 * DetailActivity with it, and reads what the SDK starts or shows afterwards. Every step that waits
 * on a background request polls with rule.waitUntil, so callers get a finished value instead of a
 * callback. reqAnswer feeds listCampaign, which feeds openDetail and detailButton. These steps
 * read and write the same "NStationSDK" shared preferences file the SDK itself uses.
 */
package com.mitetix.nstation

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.mitetix.nstation.common.CampaignPresenter
import com.mitetix.nstation.model.Campaign2
import com.mitetix.nstation.network.ApiClient
import com.mitetix.nstation.network.ResponseListener
import com.mitetix.nstation.ui.activity.DetailActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shared steps of the join tests (Detail, Join, Flow, JsBridge). */
object CampaignFixtures {
    /** The /req answer through the SDK's own request, as the offerwall list gets it. */
    fun reqAnswer(rule: StandInRule): JSONObject {
        // Only a successful answer is stored here. A failed request leaves it null, so the wait
        // below is not satisfied by a failure.
        var answer: JSONObject? = null
        ApiClient(rule.context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE))
            .requestCampaigns("SKT", ResponseListener { ok, result, _ -> if (ok) answer = result as JSONObject })
        rule.waitUntil { answer != null }
        return answer!!
    }

    /** The "camp" row [campId] as the Campaign2 that CampaignListAdapter builds for it. */
    fun listCampaign(rule: StandInRule, campId: Int, answer: JSONObject = reqAnswer(rule)): Campaign2 {
        val rows = answer.getJSONArray("camp")
        // single() fails the test when no row or more than one row carries this campid, so a
        // missing or duplicated row shows up at once.
        val row = (0 until rows.length()).map { rows.getJSONObject(it) }.single { it.getInt("campid") == campId }
        // adtype and rewardtype sit at the top of the answer and apply to every row, so they are
        // passed in beside the row.
        val c = CampaignPresenter.parseCampaignRow(row, answer.getInt("adtype"), answer.getInt("rewardtype"))
        // The parsed fields are copied in Campaign2's constructor order, which is the order
        // DetailActivity later receives them in through the Parcelable extra.
        return Campaign2(c.adType, c.rewardType, c.campId, c.bmId, c.bmCheck, c.name, c.campaignPackage, c.joinDesc, c.rewardDesc,
            c.cta, c.rewardPrice, c.priceMark, c.nstKey, c.convFlag, c.ctvs, c.browserType, c.retentionSec, c.retentionType)
    }

    /** DetailActivity started with the list's intent for a detailpage 1 row, the list's notice contents stored. */
    fun openDetail(rule: StandInRule, campaign: Campaign2, notice: String = "notice") = rule.context
        .getSharedPreferences("NStationSDK", Context.MODE_PRIVATE).edit().putString("PREFER_NOTICE_CONTENTS", notice).apply().let {
            // The notice is written to preferences before the activity is built, so DetailActivity
            // can show it. setup() runs the activity through create, start and resume.
            Robolectric.buildActivity(DetailActivity::class.java,
                Intent(rule.context, DetailActivity::class.java).putExtra("INTENT_CAMP_PARCELABLE", campaign)).setup()
        }

    /** The detail screen of "camp" row [campId] and its button, once /view made it the join button. */
    fun detailButton(rule: StandInRule, campId: Int): Pair<DetailActivity, TextView> {
        val detail = openDetail(rule, listCampaign(rule, campId)).get()
        val join = detail.findViewById<TextView>(R.id.tv_join)
        // The join button gets its click listener only after /view answers, so waiting for a
        // listener is waiting for that request.
        rule.waitUntil { join.hasOnClickListeners() }
        return detail to join
    }

    /** The next activity the SDK starts, once its answer has arrived. */
    fun nextStarted(rule: StandInRule): Intent {
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is kept in started the
        // first time it is non-null.
        rule.waitUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    /** A host app's screen (AppCompat themed, as the SDK's AlertDialogs need). */
    fun hostActivity(): AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java)
        .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar) }.setup().get()

    /**
     * Returns the message text of the latest dialog only while that dialog is still showing. It is
     * null when no dialog was shown, when the dialog was dismissed, or when the dialog has no
     * message view.
     */
    fun dialogText(): String? = (ShadowDialog.getLatestDialog() as Dialog?)?.takeIf { it.isShowing }
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()
}
