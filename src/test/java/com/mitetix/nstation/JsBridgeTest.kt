/*
 * Exercises NAPRewardJsBridge the way a page does. post puts a WebView carrying the bridge on a
 * host activity, calls postMessage with a JSON string and waits for the JavaScript the bridge
 * evaluates in reply. That script assigns the answer to var r and passes it to
 * NAPReward.onNativeResult, so post cuts out the text between "var r = " and the first
 * semicolon-newline and parses it. Successes carry ok, act and sometimes data, and failures carry
 * err.code.
 */
package com.mitetix.nstation

import android.app.Activity
import android.content.Context
import android.content.MutableContextWrapper
import android.webkit.WebView
import com.mitetix.nstation.ui.activity.NStationActivity
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A host page calls NAPRewardJsBridge.postMessage and reads the answer in NAPReward.onNativeResult. */
@RunWith(RobolectricTestRunner::class)
class JsBridgeTest {
    @get:Rule val rule = StandInRule()

    /** Posts [payload] from a host screen's WebView (made with [context]); returns what the bridge hands the page. */
    private fun post(payload: String, context: (Activity) -> Context = { it }): JSONObject {
        val host = CampaignFixtures.hostActivity()
        // The context lambda lets a test build the WebView on something other than the activity;
        // error uses this to reach E_INTERNAL.
        val webView = WebView(context(host)).also { host.setContentView(it) }
        webView.addJavascriptInterface(NAPRewardJsBridge(webView), "NAPRewardBridge")
        (shadowOf(webView).getJavascriptInterface("NAPRewardBridge") as NAPRewardJsBridge).postMessage(payload)
        var js = ""
        // lastEvaluatedJavascript stays null until the bridge answers, and also copies the script
        // out once it appears.
        rule.waitUntil { shadowOf(webView).lastEvaluatedJavascript?.also { js = it } != null }
        assertTrue(js.contains("NAPReward.onNativeResult(r)"))
        return JSONObject(js.substringAfter("var r = ").substringBefore(";\n"))
    }

    private fun error(payload: String, context: (Activity) -> Context = { it }) =
        post(payload, context).getJSONObject("err").getString("code")

    @Test
    fun showRewardAndJoinButtonClick() {
        assertEquals("""{"ok":true,"act":"showReward"}""", post("""{"action":"showReward"}""").toString())
        // showReward starts NStationActivity, and the application records that start.
        assertEquals(NStationActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)

        val row = CampaignFixtures.reqAnswer(rule).getJSONArray("camp").getJSONObject(4) // 105, rewarded at join
        // The campaign row is passed whole as camp, together with adtype and rewardtype; the
        // answer echoes campid 105 and btype 1.
        val params = JSONObject().put("camp", row).put("adtype", 1).put("rewardtype", 1)
        val joined = post(JSONObject().put("action", "joinButtonClick").put("params", params).toString())
        assertEquals("""{"ok":true,"act":"joinButtonClick","data":{"campid":105,"btype":1}}""", joined.toString())
        rule.waitUntil { rule.server.points("user-1") == 30.0 }
    }

    @Test
    fun errorsAnswerTheirCodes() {
        // Each bad payload maps to one code: text that does not parse, no action, joinButtonClick
        // without camp, and an unknown action.
        assertEquals("E_JSON", error("not json"))
        assertEquals("E_NO_ACTION", error("""{"params":{}}"""))
        assertEquals("E_BAD_PARAM", error("""{"action":"joinButtonClick","params":{"adtype":1,"rewardtype":1}}"""))
        assertEquals("E_UNSUPPORTED", error("""{"action":"openWallet"}"""))
        // This is the same showReward that passes above; only the WebView's context differs, a
        // MutableContextWrapper around the application context, and it answers E_INTERNAL.
        assertEquals("E_INTERNAL", error("""{"action":"showReward"}""") { MutableContextWrapper(it.applicationContext) })
    }
}
