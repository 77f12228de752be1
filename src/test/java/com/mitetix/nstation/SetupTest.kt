/*
 * Checks setup without StandInRule, so the SDK runs on a plain Robolectric application and its own
 * NStationSDK preferences file. It covers which keys NStation.init stores or refuses, that init
 * turns on crash reporting whose handler still passes host crashes on, and that NStationSDK.init
 * drops the open id and stores an advertising id. The local waitUntil idles the main looper like
 * the rule's does but returns on timeout instead of failing, so the assertion that follows reports
 * what went wrong. SdkInfoTest, in the same file, does use the rule.
 */
package com.mitetix.nstation

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.mitetix.nstation.common.NStationUtils
import io.sentry.Sentry
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Set up: NStation.init keeps good keys, refuses bad ones, starts crash reporting; NStationSDK.init stores the adid. */
@RunWith(RobolectricTestRunner::class)
class SetupTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)

    @Test
    fun initStoresGoodKeys() {
        // A carousel key of -1 is accepted and stored as given.
        NStation.init(context, 7, 11, -1, "user-1")
        assertEquals(7, prefs.getInt("PREFER_MKEY", -1))
        // The getInt defaults differ from the expected values, so each check proves a write.
        assertEquals(11, prefs.getInt("PREFER_MCKEY_OFFERWALL", 0))
        assertEquals(-1, prefs.getInt("PREFER_MCKEY_CAROUSEL", 0))
        assertEquals("user-1", prefs.getString("PREFER_USER_ID", null))
    }

    @Test
    fun initRefusesBadKeysAndEmptyUser() {
        NStation.disSetEditor = null   // a new process: no init has passed yet
        // Each call has one bad argument: mkey 0, negative media keys, or an empty user id; none
        // of them may write.
        NStation.init(context, 0, 11, 12, "user-1")
        NStation.init(context, 7, -1, -2, "user-1")
        NStation.init(context, 7, 11, 12, "")
        assertFalse(prefs.contains("PREFER_MKEY"))
        assertFalse(prefs.contains("PREFER_USER_ID"))
        // a setting without an accepted init is not stored, and does not throw
        NStation.setAge(30)
        assertFalse(prefs.contains("PREFER_AGE"))
    }

    @Test
    fun initStartsCrashReportingKeepingTheHostsHandler() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val passedOn = ArrayList<Throwable>()
        val hostHandler = Thread.UncaughtExceptionHandler { _, e -> passedOn += e }
        // The host's handler is installed first, so init finds it and must chain to it.
        Thread.setDefaultUncaughtExceptionHandler(hostHandler)
        try {
            NStation.init(context, 7, 11, 12, "user-1")
            assertTrue(Sentry.isEnabled())
            val handler = Thread.getDefaultUncaughtExceptionHandler()!!
            // init replaced the default handler with its own.
            assertTrue(handler !== hostHandler)
            // a host app's crash (no frame of the SDK) still reaches the host's handler
            val crash = IllegalStateException("host crash").apply { stackTrace = arrayOf(StackTraceElement("host.App", "run", null, 1)) }
            // The crash's only stack frame belongs to the host, so the SDK's handler passes it on;
            // passedOn must hold exactly this throwable.
            handler.uncaughtException(Thread.currentThread(), crash)
            assertEquals(listOf<Throwable>(crash), passedOn)
        } finally {
            // Restored so later tests in this JVM keep the runner's handler.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test
    fun sdkInitStoresAUuidAdIdAndClearsTheOpenId() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        NStationSDK.setOpenID(host, "open-1")
        // init runs after setOpenID and removes the open id it stored.
        NStationSDK.init(host)
        assertFalse(prefs.contains("PREFER_OPEN_ID"))
        // no Play services here: the advertising id falls back to a random UUID, stored
        waitUntil { prefs.getString("PREFER_ADID", null) != null }
        // fromString throws unless the stored value parses as a UUID, and that is the whole check.
        UUID.fromString(prefs.getString("PREFER_ADID", null))
        // a caller without an activity (the application) hears the id is ready too
        var ready = false
        // The callback arrives later, so ready is read only after waiting.
        NStationUtils.fetchAdId(context) { ready = true }
        waitUntil { ready }
        assertTrue(ready)
    }

    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Loops until done holds or 5 s pass, idling the main looper every 10 ms, and on timeout
        // simply returns.
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}

/** SDK info: getSDKInfo sends setH's value as the app key and gives appver, or false with the raw result. */
@RunWith(RobolectricTestRunner::class)
class SdkInfoTest {
    @get:Rule
    val standIn = StandInRule()

    @Test
    fun sdkInfoSendsSetHAsAppKeyAndGivesAppver() {
        val heard = ArrayList<Pair<Boolean, Any?>>()
        val listener = object : VersionListener {
            override fun onVersion(rt: Boolean, result: Any?) { heard += rt to result }
        }
        // setH sets the value sent as the app key; the server answers appver 1.7.5 for nst-app-7,
        // and for unknown getSDKInfo gives false with the raw 401.
        NStationSDK.setH("nst-app-7")
        NStationSDK.getSDKInfo(standIn.context, listener)
        standIn.waitUntil { heard.size == 1 }
        NStationSDK.setH("unknown")
        NStationSDK.getSDKInfo(standIn.context, listener)
        standIn.waitUntil { heard.size == 2 }
        assertEquals(listOf(true to "1.7.5", false to "401"), heard)
        assertEquals(listOf("nst-app-7", "unknown"), standIn.server.calls("/sdkgetinfo").map { it.appKey() })
    }
}
