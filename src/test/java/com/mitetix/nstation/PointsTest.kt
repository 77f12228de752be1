/*
 * Calls NStation.getPoint and NStation.setPointUse against StandInServer and records each
 * OnPointListener callback as a "point X" or "error Y" string, in the order heard. Each step makes
 * one call and waits for one more entry before the next step, so every entry belongs to exactly
 * one call.
 */
package com.mitetix.nstation

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Points: NStation.getPoint and NStation.setPointUse against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PointsTest {
    @get:Rule
    val standIn = StandInRule()
    private val heard = ArrayList<String>()
    private val listener = object : OnPointListener {
        override fun onPoint(point: String?) { heard += "point $point" }
        override fun onError(msg: String?) { heard += "error $msg" }
    }

    @Test
    fun getPointGivesTheUsersPointsOrTheRefusal() {
        // Rewarding campaign 101 gives user-1 100 points, as the first entry shows.
        standIn.server.reward("user-1", 101)
        NStation.getPoint(listener)
        standIn.waitUntil { heard.size == 1 }
        // The next /point_check answers 401, and onError receives the bare code.
        standIn.server.failNext("/point_check", 401)
        NStation.getPoint(listener)
        standIn.waitUntil { heard.size == 2 }
        assertEquals(listOf("point 100", "error 401"), heard)
    }

    @Test
    fun setPointUseTakesPointsAndReportsTheRest() {
        standIn.server.reward("user-1", 101)
        // Using 30 of the 100 points leaves 70, which onPoint reports.
        NStation.setPointUse("30", listener)
        standIn.waitUntil { heard.size == 1 }
        // more than the user has: refused (407), and the caller hears it
        NStation.setPointUse("500", listener)
        standIn.waitUntil { heard.size == 2 }
        assertEquals(listOf("point 70", "error 407"), heard)
        // The refused use of 500 left the server's balance unchanged.
        assertEquals(70.0, standIn.server.points("user-1"), 0.0)
    }
}
