/*
 * Bridges a WebView page to the native reward flow through a single JavaScript entry point. The
 * page posts a JSON string to postMessage, which parses it and picks a handler by its action.
 * Every outcome, success or error, goes back through sendResult, which runs script on the page's
 * main thread. Joining a campaign waits for the ad id fetch, then converts the page's campaign row
 * into a Campaign2 and passes it to a CampaignPresenter. That presenter is created lazily, once
 * per bridge.
 */
package com.mitetix.nstation

import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.mitetix.nstation.common.CampaignPresenter
import com.mitetix.nstation.common.NStationUtils
import com.mitetix.nstation.model.Campaign2
import org.json.JSONObject

/**
 * JavascriptInterface Bridge (postMessage(payload))
 * - web -> native: JSON { action, params }
 * - native -> web: WebView.evaluateJavascript로 NAPReward.onNativeResult(json) 호출
 */
class NAPRewardJsBridge(private val webView: WebView) {

    companion object {
        /**
         * Shares one process-wide CampaignPresenter across bridges, but runs initialize with this
         * bridge's WebView context each time a bridge first needs it.
         */
        private fun createSdk(bridge: NAPRewardJsBridge): CampaignPresenter {
            val context = bridge.webView.context
            if (CampaignPresenter.instance == null) {
                CampaignPresenter.instance = CampaignPresenter()
            }
            val sdk = CampaignPresenter.instance!!
            sdk.initialize(context)
            return sdk
        }
        /**
         * Builds the error reply {"ok":false,"act":act,"err":{"code":code,"msg":msg}}; act is
         * empty when the payload gave no usable action.
         */
        fun buildErrorResult(act: String, code: String, msg: String): JSONObject {
            val res = JSONObject()
            res.put("ok", false)
            res.put("act", act)
            val err = JSONObject()
            err.put("code", code)
            err.put("msg", msg)
            res.put("err", err)
            return res
        }
    }



    // Web(WebView)에서 호출되는 단일 진입점
    @JavascriptInterface
    fun postMessage(payloadJson: String) {
        // JavaScript interface methods run off the main thread, so any result produced here
        // reaches the page only through sendResult's post.
        val json = try { JSONObject(payloadJson) } catch (e: Exception) {
            sendResult(buildErrorResult("", "E_JSON", "invalid json"))
            return
        }

        val act = json.optString("action", "")
        // A missing or non-object params becomes an empty object, so the handlers can read from it
        // without null checks.
        val params = json.optJSONObject("params") ?: JSONObject()
        if (act.isBlank()) {
            sendResult(buildErrorResult("", "E_NO_ACTION", "action missing"))
            return
        }

        // This catch only covers work done during this call; joinButtonClick replies later from
        // inside joinCampaign.
        try {
            when (act) {
                "showReward" -> {
                    // Activity Context 필요
                    if (webView.context !is Activity) {
                        sendResult(buildErrorResult(act, "E_INTERNAL", "not activity context"))
                        return
                    }
                    // 실제 NStation Activity 띄우기
                    NStation.startNStationActivity(webView.context)
                    val data = JSONObject().apply {
                        put("ok", true)
                        put("act", act)
                    }
                    sendResult(data)
                }

                "joinButtonClick" -> {
                    NStationUtils.fetchAdId(webView.context) {
                        joinCampaign(act, params)
                    }
                }

                else -> {
                    sendResult(buildErrorResult(act, "E_UNSUPPORTED", "unsupported action"))
                }
            }
        } catch (t: Throwable) {
            sendResult(buildErrorResult(act, "E_INTERNAL", t.message ?: "internal error"))
        }
    }


    private fun joinCampaign(act: String, params: JSONObject) {
        // params 파싱
        val camp = params.optJSONObject("camp")
        // optInt falls back to -1, so a missing key and an explicit -1 are both rejected. For
        // example, {"camp":{...},"adtype":3} fails because rewardtype is missing.
        val adType = params.optInt("adtype", -1)
        val rewardType = params.optInt("rewardtype", -1)

        if (camp == null || adType == -1 ||  rewardType == -1) {
            sendResult(buildErrorResult(act, "E_BAD_PARAM", "camp/adtype/rewardtype required"))
            return
        }
        val c = CampaignPresenter.parseCampaignRow(camp, adType, rewardType)
        // Convert to Campaign2
        val c2 = Campaign2(
            c.adType,
            c.rewardType,
            c.campId,
            c.bmId,
            c.bmCheck,
            c.name,
            c.campaignPackage,
            c.joinDesc,
            c.rewardDesc,
            c.cta,
            c.rewardPrice,
            c.priceMark,
            c.nstKey,
            c.convFlag,
            c.ctvs,
            c.browserType,
            c.retentionSec,
            c.retentionType
        )
        // The first access creates and initializes the presenter; later joins through this bridge
        // reuse it.
        val sdk = sdkLazy.value
        sdk.onJoinClick(c2)
        val data = JSONObject().apply {
            put("campid", c.campId)
            put("btype", c.browserType)
        }
        val res = JSONObject().apply {
            put("ok", true)
            put("act", act)
            put("data", data)
        }
        sendResult(res)
    }

    // WebView.evaluateJavascript 를 사용해 native 결과 전달
    fun sendResult(result: JSONObject) {
        // The result's JSON text is inserted as a JavaScript object literal. The script tries
        // NAPReward.onNativeResult first, then a global onNativeResult, then falls back to
        // logging. Script errors are caught and logged to the console, so they never reach native
        // code.
        val js = """
            (function(){
              try{
                var r = ${result};
                if (window.NAPReward && typeof NAPReward.onNativeResult === 'function') {
                  NAPReward.onNativeResult(r);
                } else if (window.onNativeResult) {
                  onNativeResult(r);
                } else {
                  console && console.log && console.log('NativeResult:', r);
                }
              }catch(e){ console && console.error && console.error(e); }
            })();
        """.trimIndent()
        // evaluateJavascript has to run on the WebView's thread, and postMessage is called on the
        // JavaScript bridge thread, so the call is posted.
        webView.post { webView.evaluateJavascript(js, null) }
    }

    /**
     * The initializer runs on first access, not at construction. Kotlin's default lazy is
     * synchronized, so concurrent first calls create the presenter only once.
     */
    private val sdkLazy = lazy { createSdk(this) }
}
