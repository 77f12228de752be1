package com.mitetix.nstation

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 1, set up: NStation.init keeps good keys and refuses bad ones. */
@RunWith(RobolectricTestRunner::class)
class SetupTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)

    @Test
    fun initStoresGoodKeys() {
        NStation.init(context, 7, 11, -1, "user-1")
        assertEquals(7, prefs.getInt("PREFER_MKEY", -1))
        assertEquals(11, prefs.getInt("PREFER_MCKEY_OFFERWALL", 0))
        assertEquals(-1, prefs.getInt("PREFER_MCKEY_CAROUSEL", 0))
        assertEquals("user-1", prefs.getString("PREFER_USER_ID", null))
    }

    @Test
    fun initRefusesBadKeysAndEmptyUser() {
        NStation.init(context, 0, 11, 12, "user-1")
        NStation.init(context, 7, -1, -2, "user-1")
        NStation.init(context, 7, 11, 12, "")
        assertFalse(prefs.contains("PREFER_MKEY"))
        assertFalse(prefs.contains("PREFER_USER_ID"))
    }
}
