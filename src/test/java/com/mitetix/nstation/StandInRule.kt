/*
 * Gives each test a new StandInServer and sets the SDK up as a host app does before the test body
 * runs, then stops the server afterwards. before resets the SDK's static state first, because that
 * state outlives a single test: activityFlags, placementType and the presenter instance. Only then
 * does it call NStation.init with media key 7 and the user id, and point all three base urls at
 * the server with setHostUrl.
 */
package com.mitetix.nstation

import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import com.mitetix.nstation.common.CampaignPresenter
import com.mitetix.nstation.common.NStationUtils
import com.mitetix.nstation.common.PlacementType
import com.mitetix.nstation.common.SdkConfig
import com.mitetix.standin.StandInServer
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stand-in server (stubs/) on 127.0.0.1 and sets the SDK up as a host app does:
 * NStation.init with the stand-in's known media key, then NStationSDK.setHostUrl at the stand-in.
 * Each test starts from a new process's state.
 */
class StandInRule(private val userId: String = "user-1") : ExternalResource() {
    lateinit var server: StandInServer
    val context: Context get() = RuntimeEnvironment.getApplication()

    override fun before() {
        // a device has an Android id and a SIM operator name; Robolectric has neither
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        // Both values come back in request parameters, as accid and carrier in JoinTest.
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setSimOperatorName("SKT")
        // the SDK's process-wide state starts as in a new process
        NStationUtils.activityFlags.clear()
        SdkConfig.placementType = PlacementType.OFFERWALL
        CampaignPresenter.instance = null
        // Port 0 lets the server take any free port, so tests read its urls from server.
        server = StandInServer.start(0)
        // Keys 7, 11 and 12 and the user id are the values the other tests expect in parameters
        // and preferences.
        NStation.init(context, 7, 11, 12, userId)
        NStationSDK.setHostUrl(context, server.apiUrl(), server.partnerUrl(), server.cdnUrl())
    }

    override fun after() = server.stop()

    /** Runs the main looper (where the SDK's answers arrive) until [done] holds, for at most 5 s. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            // Unlike SetupTest's own waitUntil, this one fails the test on timeout.
            if (System.currentTimeMillis() > end) fail("timed out waiting")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
