/*
 * Sets up the campaign engine and feeds it the campaigns the host app reports, and also stores
 * host URLs, the ad id and the open id in the same "NStationSDK" preferences file that NStation
 * uses. init has to run first, because it assigns the shared CampaignManager that flowJoin and
 * flowParticipation dereference. getSDKInfo asks the server for version info and always reports to
 * a VersionListener.
 */
package com.mitetix.nstation

import android.app.Activity
import android.content.Context
import android.util.Log
import com.mitetix.nstation.common.AppState
import com.mitetix.nstation.common.CampaignManager
import com.mitetix.nstation.common.Logger
import com.mitetix.nstation.common.NStationUtils
import com.mitetix.nstation.model.Campaign2
import com.mitetix.nstation.network.ApiRequest
import com.mitetix.nstation.network.ResponseCallback
import org.json.JSONObject

object NStationSDK {

    /**
     * Set only by init; flowJoin and flowParticipation throw if init has not run.
     */
    private var sdkCore: CampaignManager? = null

    @JvmStatic
    fun init(context: Context?) {
        // Reuses the process-wide CampaignManager if one exists, so calling init again
        // re-initializes the same instance instead of replacing it.
        if(CampaignManager.instance == null) {
            CampaignManager.instance = CampaignManager()
        }
        sdkCore = CampaignManager.instance!!
        sdkCore!!.initialize(context!!)
        NStationUtils.fetchAdvertisingIdAsync(context, null)
        // Every init clears the stored open id, so setOpenID must be called after init for its
        // value to stay.
        setOpenID(context, null)

    }

    @JvmStatic
    fun setHostUrl(context: Context, hostUrl: String?, hostPartnerUrl: String?, cdnetUrl: String?) {
        val prefs = context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString("PREFER_HOST_URL", hostUrl)
        editor.putString("PREFER_HOST_PARTNER_URL", hostPartnerUrl)
        editor.putString("PREFER_HOST_CDNET_URL", cdnetUrl)
        editor.apply()
    }

    @JvmStatic
    fun flowJoin(rewardtype: Int, campid: Int, bm: Int, bmcheck: Int, campaignPackage: String?) {
        // Matching the Campaign2 argument order used in NAPRewardJsBridge, only reward type,
        // campaign id, bm, bmcheck and package come from the caller. The ad type and retention
        // seconds are -1, and the browser type is fixed at 2.
        val campaign = Campaign2(-1, rewardtype, campid, bm, bmcheck, null, campaignPackage, null, null, null, -1.0, null, null, -1, null, 2, -1, null)
        sdkCore!!.addCampaign(campaign)
    }

    @JvmStatic
    fun flowParticipation(context: Context, rewardtype: Int, campid: Int, bm: Int, bmcheck: Int, campaignPackage: String?) {
        val campaign = Campaign2(-1, rewardtype, campid, bm, bmcheck, null, campaignPackage, null, null, null, -1.0, null, null, -1, null, 2, -1, null)
        // The context is cast to Activity, so passing an application or service context throws
        // ClassCastException.
        sdkCore!!.participate(campaign, context as Activity)
    }

    @JvmStatic
    fun getSDKInfo(context: Context, versionListener: VersionListener) {
        val prefs = context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)
        val sdkApiRequest = ApiRequest(prefs)
        val callback = ResponseCallback { isSuccess: Boolean, response: Any?, error: String ->
            if (!isSuccess) {
                Logger.error("NStationSDK","getSDKInfo error : $response")
                versionListener.onVersion(false, response)
                return@ResponseCallback
            }
            // Because onVersion sits in finally, a successful reply always reaches the listener
            // with true. It carries "0.0.0" if the body does not parse as JSON, or an empty string
            // if "appver" is missing.
            var version = "0.0.0"
            try {
                val data = JSONObject(response.toString())
                version = data.optString("appver")
            } catch (e: Exception) {
                if (Logger.enabled) {
                    Log.e("MLog NStationSDK", "getSDKInfo", e)
                }
            } finally {
                versionListener.onVersion(true, version)
            }
        }
        sdkApiRequest.url = sdkApiRequest.baseUrl + "/sdkgetinfo"
        sdkApiRequest.method = "GET"
        sdkApiRequest.callback = callback
        // Unlike the points calls, this request sends only the os parameter, not the key or user
        // id.
        sdkApiRequest.params["os"] = 1
        sdkApiRequest.send()
    }




    @JvmStatic
    fun setInfo(context: Context, adid: String?, isInspect: Boolean) {
        val prefs = context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString("PREFER_ADID", adid)
        editor.putBoolean("PREFER_INSPECTION", isInspect)
        editor.apply()
    }

    @JvmStatic
    fun setOpenID(context: Context, openid: String?) {
        val prefs = context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString("PREFER_OPEN_ID", openid)
        editor.apply()
    }

    @JvmStatic
    fun setH(h: String?) {
        AppState.h = h
    }
}
