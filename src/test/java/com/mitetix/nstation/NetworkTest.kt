/*
 * Checks the network rules the SDK's requests rest on, each against StandInServer. It covers how
 * ApiClient turns an HTTP answer into the listener's success flag, result and raw response, and
 * shows that one client can run two requests at once without mixing their listeners. It also
 * covers how HttpClientUtil encodes the query and which parameters requestCampaigns adds after
 * NStationSDK.setInfo. Listeners hear their answers on the main looper, so each request is
 * followed by standIn.waitUntil.
 */
package com.mitetix.nstation

import android.content.Context
import android.os.Looper
import com.mitetix.nstation.network.ApiClient
import com.mitetix.nstation.network.HttpClientUtil
import com.mitetix.nstation.network.ResponseListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The network rules the SDK's requests rest on: AsyncHttpTask's outcome, HttpClientUtil's query, ApiClient's parameters. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    @get:Rule
    val standIn = StandInRule()
    /**
     * This is the preferences file NStation.init writes, so an ApiClient built on it sees the keys
     * the rule stored.
     */
    private val prefs get() = standIn.context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)

    /** What the listener of an ApiClient request hears when the server answers [status] and [body]. */
    private fun outcome(status: Int, body: String): Triple<Boolean, String, String> {
        // answerNext sets the answer for the single next call to /any.
        standIn.server.answerNext("/any", status, body)
        var heard: Triple<Boolean, String, String>? = null
        val client = ApiClient(prefs)
        client.requestUrl = client.baseUrl + "/any"
        client.httpMethod = "GET"
        // The triple records the success flag, the result as text and the raw response string.
        client.callback = ResponseListener { success, result, response -> heard = Triple(success, result.toString(), response) }
        client.execute()
        standIn.waitUntil { heard != null }
        return heard!!
    }

    @Test
    fun successIsResult200InTheJson() {
        // Success needs HTTP 200 and result 200 in the body; then the parsed JSON is the result
        // and the response is empty. Result 410 gives false, the code as the result and the body
        // as the response, and an empty body gives false with the result empty!.
        assertEquals(Triple(true, """{"result":200,"point":5}""", ""), outcome(200, """{"result":200,"point":5}"""))
        assertEquals(Triple(false, "410", """{"result":410}"""), outcome(200, """{"result":410}"""))
        assertEquals(Triple(false, "empty!", ""), outcome(200, ""))
        // another HTTP status comes back as its bare code, which is no JSON object
        val status = outcome(500, """{"result":200}""")
        // So status 500 fails with a JSONException message that names 500, even though the body
        // says result 200.
        assertTrue(!status.first && status.second.startsWith("error::org.json.JSONException") && status.second.contains("500"))
        val html = outcome(200, "<html>down</html>")
        // A body that is not JSON fails the same way but leaves the raw response empty.
        assertTrue(!html.first && html.second.startsWith("error::org.json.JSONException") && html.third.isEmpty())
    }

    @Test
    fun requestsOfOneClientKeepTheirOwnListenerAndParameters() {
        val heard = ArrayList<String>()
        val client = ApiClient(prefs)
        // Both requests run on one client at the same time, and each must reach its own listener.
        client.requestVisit { success, _, _ -> heard += "visit $success" }
        client.requestImpression(101, 1011) { success, _, _ -> heard += "imp $success" }
        standIn.waitUntil { heard.size == 2 }
        // Pause, then a last idle below, so that any late duplicate callback would land in heard.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()   // no third answer
        // Sorted because the two answers may arrive in either order.
        assertEquals(listOf("imp true", "visit true"), heard.sorted())
        // The visit request must not carry the campid given to the impression request.
        assertFalse(standIn.server.calls("/visit").single().params().containsKey("campid"))
    }

    @Test
    fun queryIsEucKrWithNullAsText() {
        // The map mixes an Int, non-ASCII text with a space and an ampersand, and null; the text
        // must arrive unchanged, and null arrives as the four letters null.
        HttpClientUtil.sendRequest(standIn.server.apiUrl() + "/visit", hashMapOf("mkey" to 7, "name" to "홍길동 & 친구", "carrier" to null), "GET")
        val params = standIn.server.calls("/visit")[0].params()
        assertEquals("홍길동 & 친구", params["name"])
        assertEquals("null", params["carrier"])
    }

    @Test
    fun requestParametersFollowTheSettings() {
        // The first request runs before setInfo: it has sdkver and no campinspect.
        ApiClient(prefs).requestCampaigns("SKT", null)
        standIn.waitUntil { standIn.server.calls("/req").size == 1 }
        // setInfo with an adid and true adds campinspect=1 and that adid to later requests.
        NStationSDK.setInfo(standIn.context, "ad-1", true)
        ApiClient(prefs).requestCampaigns("SKT", null)
        standIn.waitUntil { standIn.server.calls("/req").size == 2 }
        val (plain, set) = standIn.server.calls("/req").map { it.params() }
        assertEquals("1.7.5-SNAPSHOT", plain["sdkver"])
        assertFalse(plain.containsKey("campinspect"))
        assertEquals(mapOf("campinspect" to "1", "adid" to "ad-1"), set.filterKeys { it in listOf("campinspect", "adid") })
    }
}
