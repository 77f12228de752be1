/*
 * Robolectric tests that open BenefitsReceivedActivity against the rule's server, seed rewards for
 * user-1, and check both the reward list requests and what the screen shows. Requests finish
 * asynchronously, so every check waits through rule.waitUntil. choose counts the calls before
 * clicking so it can wait for exactly one new request. Expected dates come from today, so they
 * move with the clock.
 */
package com.mitetix.nstation

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mitetix.nstation.ui.activity.BenefitsReceivedActivity
import com.mitetix.nstation.ui.dialog.OptionDialog
import com.mitetix.standin.StandInServer
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The view under this one showing text (an option of a dialog). */
internal fun View.withText(text: String): View? =
    if (this is TextView && this.text.toString() == text) this
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).withText(text) } }

/** Benefits received: the reward list by period and kind. */
@RunWith(RobolectricTestRunner::class)
class BenefitsTest {
    /**
     * The rule supplies rule.server and waitUntil to every test.
     */
    @get:Rule val rule = StandInRule()

    private val today = LocalDate.now()

    /**
     * setup() takes the activity through create, start and resume, which sends its first request.
     */
    private fun open() = Robolectric.buildActivity(BenefitsReceivedActivity::class.java).setup().get()
    private fun calls() = rule.server.calls(StandInServer.REWARD_LIST_PATH)

    /** Picks an option in the OptionDialog the row opened, then waits for the new list request. */
    private fun choose(row: View, option: String) {
        val n = calls().size
        row.performClick()
        // Without setSystemRadioDialog(true) the row opens an OptionDialog; the cast fails on an
        // AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as OptionDialog
        dialog.window!!.decorView.withText(option)!!.performClick()
        rule.waitUntil { calls().size == n + 1 }
    }

    /**
     * BASIC_ISO_DATE writes year, month and day as digits with no separators, the form in which
     * sdate and edate are compared.
     */
    private fun day(d: LocalDate) = d.format(DateTimeFormatter.BASIC_ISO_DATE)
    private fun row(a: BenefitsReceivedActivity, i: Int, id: Int) =
        a.recyclerView.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(id).text.toString()

    @Test
    fun listsRewardsOfThePeriodAndKind() {
        rule.server.reward("user-1", 105)
        rule.server.reward("user-1", 201)
        val a = open()
        // Also waiting for the second holder lets row read both rows.
        rule.waitUntil { a.adapter.itemCount == 2 && a.recyclerView.findViewHolderForAdapterPosition(1) != null }
        val p = calls().last().params()
        // With no choice made, the period runs from one week back to today.
        assertEquals(listOf(day(today.minusWeeks(1)), day(today)), listOf(p["sdate"], p["edate"]))
        assertFalse(p.containsKey("rewardtype"))
        // termView uses LocalDate's own dashed form, unlike the request dates.
        assertEquals("기간 : ${today.minusWeeks(1)} ~ $today", a.termView.text.toString())
        assertEquals(listOf("매장 방문 체크인", "+30 P"), listOf(row(a, 0, R.id.tv_name), row(a, 0, R.id.tv_point)))
        assertEquals(listOf("무선 이어폰 구매", "+1,500 P"), listOf(row(a, 1, R.id.tv_name), row(a, 1, R.id.tv_point)))
        assertTrue(row(a, 1, R.id.tv_date).startsWith(today.toString()))

        // Choosing purchase benefits adds rewardtype 2 and leaves only the purchase reward.
        choose(a.findViewById(R.id.ll_benefits_kind), a.getString(R.string.ns_purchase_benefits))
        rule.waitUntil { a.adapter.itemCount == 1 }
        assertEquals("2", calls().last().params()["rewardtype"])
        assertEquals("무선 이어폰 구매", a.adapter.rewards[0].name)
    }

    @Test
    fun periodsGiveDatesAndLabel() {
        val a = open()
        rule.waitUntil { calls().size == 1 }
        // The one-week period that the first request used comes last, after the other periods have
        // changed it.
        for ((label, from) in listOf(R.string.ns_recently_month3 to today.minusMonths(3), R.string.ns_recently_month1 to today.minusMonths(1),
                R.string.ns_recently_week1 to today.minusWeeks(1))) {
            choose(a.findViewById(R.id.ll_period), a.getString(label))
            assertEquals(a.getString(label), a.periodView.text.toString())
            assertEquals(listOf(day(from), day(today)), calls().last().params().let { listOf(it["sdate"], it["edate"]) })
            assertEquals("기간 : $from ~ $today", a.termView.text.toString())
        }
    }

    @Test
    fun kindsMapToRewardtypeInTheSystemDialog() {
        // Switches the kind row to an AlertDialog list, which is driven through its item clicks.
        NStation.setSystemRadioDialog(true)
        val a = open()
        rule.waitUntil { calls().size == 1 }
        // Pairs of list index and expected rewardtype; index 0 sends none and is checked last,
        // after the others have changed the kind.
        for ((i, type) in listOf(1 to "1", 2 to "2", 0 to null)) {
            val n = calls().size
            a.findViewById<View>(R.id.ll_benefits_kind).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val list = dialog.listView
            list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
            rule.waitUntil { calls().size == n + 1 }
            // A null expectation means rewardtype was left out of the request.
            assertEquals(type, calls().last().params()["rewardtype"])
        }
    }

    @Test
    fun kindRowHiddenWhenPurchaseBenefitsOff() {
        NStation.setPurchaseBenefitsVisibility(false)
        val a = open()
        rule.waitUntil { calls().size == 1 }
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll_benefits_kind).visibility)
        // With the row hidden, requests never carry rewardtype.
        assertFalse(calls().last().params().containsKey("rewardtype"))
    }

    @Test
    fun noBenefitsViewWhenEmptyOrFailing() {
        // No rewards are seeded, so the empty view shows and the list hides.
        val empty = open()
        rule.waitUntil { empty.noReceiveBenefitsView.visibility == View.VISIBLE }
        assertEquals(View.GONE, empty.recyclerView.visibility)

        rule.server.reward("user-1", 105)
        // Only the next request fails, so the period change below succeeds and shows the seeded
        // reward.
        rule.server.failNext(StandInServer.REWARD_LIST_PATH, 500)
        val failed = open()
        rule.waitUntil { failed.noReceiveBenefitsView.visibility == View.VISIBLE }
        assertEquals(View.GONE, failed.recyclerView.visibility)
        choose(failed.findViewById(R.id.ll_period), failed.getString(R.string.ns_recently_month1))
        rule.waitUntil { failed.recyclerView.visibility == View.VISIBLE }
        assertEquals(View.GONE, failed.noReceiveBenefitsView.visibility)
    }
}
