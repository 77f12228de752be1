package com.mitetix.nstation

import android.content.Context
import com.mitetix.nstation.common.PlacementType
import com.mitetix.nstation.common.SdkConfig
import com.mitetix.nstation.network.ApiClient
import com.mitetix.nstation.network.HttpClientUtil
import com.mitetix.nstation.network.ResponseListener
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The network rules the jobs rest on: AsyncHttpTask's outcome, HttpClientUtil's query and multipart POST, ApiClient's parameters. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    @get:Rule
    val standIn = StandInRule()
    @get:Rule
    val files = TemporaryFolder()
    private val prefs get() = standIn.context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)

    /** What the listener of an ApiClient request hears when the server answers [status] and [body]. */
    private fun outcome(status: Int, body: String): Triple<Boolean, String, String> {
        standIn.server.answerNext("/any", status, body)
        var heard: Triple<Boolean, String, String>? = null
        val client = ApiClient(prefs)
        client.requestUrl = client.baseUrl + "/any"
        client.httpMethod = "GET"
        client.callback = ResponseListener { success, result, response -> heard = Triple(success, result.toString(), response) }
        client.execute()
        standIn.waitUntil { heard != null }
        return heard!!
    }

    @Test
    fun successIsResult200InTheJson() {
        assertEquals(Triple(true, """{"result":200,"point":5}""", ""), outcome(200, """{"result":200,"point":5}"""))
        assertEquals(Triple(false, "410", """{"result":410}"""), outcome(200, """{"result":410}"""))
        assertEquals(Triple(false, "empty!", ""), outcome(200, ""))
        // another HTTP status comes back as its bare code, which is no JSON object
        val status = outcome(500, """{"result":200}""")
        assertTrue(!status.first && status.second.startsWith("error::org.json.JSONException") && status.second.contains("500"))
        val html = outcome(200, "<html>down</html>")
        assertTrue(!html.first && html.second.startsWith("error::org.json.JSONException") && html.third.isEmpty())
    }

    @Test
    fun queryIsEucKrWithNullAsText() {
        HttpClientUtil.sendRequest(standIn.server.apiUrl() + "/visit", hashMapOf("mkey" to 7, "name" to "홍길동 & 친구", "carrier" to null), "GET")
        val params = standIn.server.calls("/visit")[0].params()
        assertEquals("홍길동 & 친구", params["name"])
        assertEquals("null", params["carrier"])
    }

    @Test
    fun postIsMultipartWithTheFiles() {
        val shot = files.newFile("shot.png").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        val answer = HttpClientUtil.sendRequest(standIn.server.apiUrl() + "/cs", hashMapOf("mkey" to 7, "content" to "문의 내용", "uploadfiles[]" to arrayListOf<Any?>(shot.path)), "POST")
        assertEquals("""{"result":200}""", answer)
        val call = standIn.server.calls("/cs")[0]
        assertEquals("POST", call.method())
        assertEquals("문의 내용", call.params()["content"])
        assertArrayEquals(shot.readBytes(), call.files()["shot.png"])
    }

    @Test
    fun requestParametersFollowTheSettings() {
        try {
            SdkConfig.placementType = PlacementType.OFFERWALL
            ApiClient(prefs).requestCampaigns("SKT", null)
            standIn.waitUntil { standIn.server.calls("/req").size == 1 }
            NStationSDK.setInfo(standIn.context, "ad-1", true)
            NStation.setAge(30)
            NStation.setNumberCarouselCampaign(8)
            SdkConfig.placementType = PlacementType.CAROUSEL
            ApiClient(prefs).requestCampaigns("SKT", null)
            standIn.waitUntil { standIn.server.calls("/req").size == 2 }
            ApiClient(prefs).joinCampaign(101, 1011, "acc", "SKT", null)
            standIn.waitUntil { standIn.server.calls("/join").size == 1 }
            NStation.setCbparam("cb-1")
            ApiClient(prefs).joinCampaign(101, 1011, "acc", "SKT", null)
            standIn.waitUntil { standIn.server.calls("/join").size == 2 }
        } finally {
            SdkConfig.placementType = PlacementType.OFFERWALL
        }
        val (plain, set) = standIn.server.calls("/req").map { it.params() }
        assertEquals("1.7.5-SNAPSHOT", plain["sdkver"])
        assertFalse(plain.containsKey("age") || plain.containsKey("count") || plain.containsKey("campinspect"))
        assertEquals(mapOf("age" to "30", "count" to "5", "campinspect" to "1", "adid" to "ad-1", "mckey" to "12"), set.filterKeys { it in listOf("age", "count", "campinspect", "adid", "mckey") })
        val (noCb, cb) = standIn.server.calls("/join").map { it.params() }
        assertFalse(noCb.containsKey("cbparam"))
        assertEquals("cb-1", cb["cbparam"])
    }
}
