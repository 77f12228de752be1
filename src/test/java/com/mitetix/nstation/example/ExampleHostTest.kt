/*
 * Runs ExampleHost under Robolectric against a StandInServer on a free port and opens the
 * offerwall from the intent the host started. It waits until the server has seen /req and the list
 * holds campaign rows. Then it selects each tab in turn and prints that tab's rows and the
 * benefits popup's total. It passes when every tab gave a row and the total does not begin "0 ".
 */
package com.mitetix.nstation.example

import android.os.Looper
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.mitetix.nstation.R
import com.mitetix.nstation.ui.activity.NStationActivity
import com.mitetix.standin.StandInServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start: the stand-in server on 127.0.0.1, ExampleHost run as a host app runs it,
 * and what the offerwall then shows, read from its views: one line per list row of each tab
 * (name, reward text, button text) and the benefits total.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostTest {
    @Test
    fun offerwallShowsTheStandInRows() {
        val server = StandInServer.start(0)
        try {
            // This must come before the host is built, because its onCreate reads standIn for
            // setHostUrl.
            ExampleHost.standIn = server.url()
            val host = Robolectric.buildActivity(ExampleHost::class.java).setup().get()
            // Robolectric starts no activity by itself: start the one the host asked for
            val screen = Robolectric.buildActivity(NStationActivity::class.java, shadowOf(host).nextStartedActivity).setup()
            val offerwall = screen.get()
            val list = offerwall.findViewById<RecyclerView>(R.id.rv_list)
            // The header and footer make two items, so more than two means rows have arrived. On
            // timeout waitUntil returns quietly and the assertion below fails instead.
            waitUntil { server.calls("/req").isNotEmpty() && list.adapter!!.itemCount > 2 }
            println("offerwall of ${server.url()}")
            val tabs = offerwall.findViewById<TabLayout>(R.id.tabs)
            val shown = (0 until tabs.tabCount).map { t ->
                tabs.getTabAt(t)!!.select()
                println("[${tabs.getTabAt(t)!!.text}]")
                rows(list).onEach { println("  " + it.joinToString(" | ")) }
            }
            // The total is read from the latest dialog, which is the benefits popup holding
            // tv_popup_coins_value.
            val total = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_popup_coins_value).text
            println("benefits total: $total")
            assertTrue(shown.all { it.isNotEmpty() } && !total.startsWith("0 "))
            // The activity is torn down before the finally block stops the server, and the server
            // is stopped even when the assertion throws.
            screen.pause().stop().destroy()
        } finally {
            server.stop()
        }
    }

    /** The list rows (name, reward text, button text) as their views show them. */
    private fun rows(list: RecyclerView): List<List<String>> {
        shadowOf(Looper.getMainLooper()).idle()
        // lay the list out tall enough to hold every row at once
        list.measure(MeasureSpec.makeMeasureSpec(list.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100000, MeasureSpec.EXACTLY))
        // Off-screen rows get no holder, so without this height findViewHolderForAdapterPosition
        // gives null and the !! below throws.
        list.layout(0, 0, list.width, 100000)
        // Position 0 is the benefits header.
        return (1 until list.adapter!!.itemCount).mapNotNull { position ->
            val row = list.findViewHolderForAdapterPosition(position)!!.itemView
            val name = row.findViewById<TextView>(R.id.tv_name) ?: return@mapNotNull null // footer
            val point = row.findViewById<TextView>(R.id.tv_point).text
            // a CPS row shows no point line: its price is under the name, its reward on the button
            val reward = if (point.isBlank()) row.findViewById<TextView>(R.id.tv_sub_name).text else point
            listOf(name.text, reward, row.findViewById<TextView>(R.id.tv_reward_button).text).map { it.toString() }
        }
    }

    /**
     * Polls every 10 ms for at most 10 s, idling the main looper so that callbacks posted from
     * network threads run.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
