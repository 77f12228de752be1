/*
 * Checks three rules that joining relies on, without a server. The first is the defaults
 * CampaignPresenter.parseCampaignRow fills in. The second is the Parcel round trip of Campaign2
 * that intent extras depend on. The third is when CampaignTimer stops polling, which is driven by
 * calling CampaignTimer.onStateResponse directly with canned answers instead of network calls.
 */
package com.mitetix.nstation

import android.os.Parcel
import com.mitetix.nstation.common.CampaignPresenter
import com.mitetix.nstation.common.CampaignTimer
import com.mitetix.nstation.model.CampImage
import com.mitetix.nstation.model.Campaign2
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules joining rests on. */
@RunWith(RobolectricTestRunner::class)
class CampaignRulesTest {

    /** Missing browsertype reads 1 and retentionsec 30; a bad ctv entry is skipped. */
    @Test
    fun parseCampaignRowDefaults() {
        // The row has only campid and a ctv array whose second entry is a plain string. adtype 1
        // and rewardtype 2 come in as arguments.
        val c = CampaignPresenter.parseCampaignRow(JSONObject("""{"campid":9,"ctv":[{"ctvid":91},"bad"]}"""), 1, 2)
        // bmId reads -1 when bmid is absent, and only the well-formed ctv entry, 91, survives.
        assertEquals(listOf(1, 30, -1, 91), listOf(c.browserType, c.retentionSec, c.bmId, c.ctvs.single().ctvId))
    }

    /** Campaign2 goes through a Parcel (as intent extras do) with every field and its CampImage list. */
    @Test
    fun campaign2ParcelRoundTrip() {
        val c = Campaign2(1, 2, 3, 4, 5, "name", "pkg", "join", "reward", "cta", 1.5, "P", "nst", 0,
            arrayListOf(CampImage(7, "native", "icon", "view", "imp")), 2, 15, "scroll")
        val parcel = Parcel.obtain()
        c.writeToParcel(parcel, 0)
        // Rewinds before reading; otherwise createFromParcel would start after the written data.
        parcel.setDataPosition(0)
        val back = Campaign2.CREATOR.createFromParcel(parcel)
        val ctv = back.ctvs!!.single()
        // toString up to "ctv=" covers the leading fields. The last three fields and the CampImage
        // fields are appended separately, so both sides end in "2 15 scroll 7 native icon view
        // imp".
        assertEquals(c.toString().substringBefore("ctv=") + "2 15 scroll 7 native icon view imp", back.toString().substringBefore("ctv=") +
            listOf(back.browserType, back.retentionSec, back.retentionType, ctv.ctvId, ctv.nativeUrl, ctv.iconUrl, ctv.viewUrl, ctv.impUrl).joinToString(" "))
    }

    /** Polling goes on for other states and ends on state 4 (leaving joinedIds), on a failed request and at the end. */
    @Test
    fun campaignTimerEndStates() {
        val presenter = CampaignPresenter().apply { initialize(RuntimeEnvironment.getApplication()) }
        // Each call registers a fresh timer as the presenter's countdown and marks campaign 103
        // joined, as a running participation would.
        fun running() = CampaignTimer(presenter, 103, 2, 1).also { presenter.countdown = it; presenter.joinedIds.add(103) }
        // Feeds the static handler the same ids (103, 2, 1) the timer was built with, plus the ok
        // flag and the response data.
        fun answer(ok: Boolean, data: Any) = CampaignTimer.onStateResponse(presenter, 103, 2, 1, ok, data, "")

        val timer = running()
        answer(true, JSONObject("""{"result":200,"state":2}"""))
        // State 2 leaves the same timer in place, so polling continues.
        assertSame(timer, presenter.countdown)
        answer(true, JSONObject("""{"result":200,"state":4}"""))
        assertNull(presenter.countdown)
        assertFalse(103 in presenter.joinedIds)

        running()
        // A failed request, with a non-JSON payload, clears the countdown too.
        answer(false, "500")
        assertNull(presenter.countdown)

        // onFinish, the end of the countdown, also clears it.
        running().onFinish()
        assertNull(presenter.countdown)
    }
}
