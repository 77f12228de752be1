package com.mitetix.nstation

import android.app.Activity
import android.content.Context
import android.util.Log
import com.mitetix.nstation.common.CampaignPresenter
import com.mitetix.nstation.common.Logger
import com.mitetix.nstation.common.NStationUtils
import com.mitetix.nstation.common.SdkConfig
import com.mitetix.nstation.model.Campaign2
import com.mitetix.nstation.network.ApiClient
import com.mitetix.nstation.network.ResponseListener
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * Shares the "NStationSDK" preference file with NStation, so keys from both live together.
 */
object NStationSDK {
    private var campaignManager: CampaignPresenter? = null

    /**
     * Initialize SDK
     */
    @JvmStatic
    fun init(context: Context?) {
        // Reuses one shared presenter across calls. A null context then throws at the forced
        // unwrap below, after the presenter is created.
        if (CampaignPresenter.instance == null) CampaignPresenter.instance = CampaignPresenter()
        campaignManager = CampaignPresenter.instance
        // sdk init
        campaignManager!!.initialize(context!!)
        // After this, the open id is cleared on every init.
        NStationUtils.fetchAdId(context, null)
        // openid
        setOpenID(context, null)
    }

    /**
     * Set Host URL by partner
     */
    @JvmStatic
    fun setHostUrl(context: Context, hostUrl: String?, hostPartnerUrl: String?, cdnetUrl: String?) {
        // Null arguments remove the matching keys.
        val disSetEditor = context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE).edit()
        disSetEditor.putString("PREFER_HOST_URL", hostUrl)
        disSetEditor.putString("PREFER_HOST_PARTNER_URL", hostPartnerUrl)
        disSetEditor.putString("PREFER_HOST_CDNET_URL", cdnetUrl)
        disSetEditor.apply()
    }

    /**
     * @param rewardtype    reward type
     * @param campid        campaign id
     * @param bm            bm
     * @param bmcheck       bmcheck
     * @param campaignPackage campaign package name
     */
    @JvmStatic
    fun flowJoin(rewardtype: Int, campid: Int, bm: Int, bmcheck: Int, campaignPackage: String?) {
        // Only the five arguments come from the caller; every other field is fixed.
        val campaign = Campaign2(-1, rewardtype, campid, bm, bmcheck, null, campaignPackage, null, null, null,
            -1.0, null, null, -1, null, 2, -1, null)
        // Throws if init has not been called.
        campaignManager!!.onJoinClick(campaign)
    }

    /**
     * @param rewardtype reward type
     * @param campid campaign id
     * @param bm bm
     * @param bmcheck bmcheck
     * @param campaignPackage campaign package name
     */
    @JvmStatic
    fun flowParticipation(context: Context, rewardtype: Int, campid: Int, bm: Int, bmcheck: Int, campaignPackage: String?) {
        val campaign = Campaign2(-1, rewardtype, campid, bm, bmcheck, null, campaignPackage, null, null, null,
            -1.0, null, null, -1, null, 2, -1, null)
        // A context that is not an Activity throws ClassCastException.
        campaignManager!!.showLaunchDialog(campaign, context as Activity)
    }

    /**
     * Get SDK Info
     *
     * @param context Activity Context
     * @param versionListener receives the SDK version
     */
    @JvmStatic
    fun getSDKInfo(context: Context, versionListener: VersionListener) {

        val client = ApiClient(context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE))
        client.requestUrl = client.baseUrl + "/sdkgetinfo"
        client.httpMethod = "GET"
        client.callback = ResponseListener { rt, result, _ ->
            if (rt) {
                // Stays "0.0.0" only if the body is not valid JSON; a missing "appver" gives an
                // empty string.
                var version = "0.0.0"
                try {
                    version = JSONObject(result.toString()).optString("appver")
                } catch (e: Exception) {
                    if (Logger.debugEnabled) {
                        Log.e("MLog NStationSDK", "getSDKInfo", e)
                    }
                } finally {
                    // Reports success even when parsing failed.
                    versionListener.onVersion(true, version)
                }
                return@ResponseListener
            }
            Logger.logError("NStationSDK","getSDKInfo error : $result")

            // Failure hands back the raw result.
            versionListener.onVersion(false, result)
        }
        client.params["os"] = 1
        client.execute()
    }

    /**
     * Set Google Advertising ID (Personalized Advertising Identification)
     *
     * @param context Activity Context
     * @param adid advertising id
     * @param isInspect inspection flag
     */
    @JvmStatic
    fun setInfo(context: Context, adid: String?, isInspect: Boolean) {

        val disSetEditor =
            context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE).edit()
        disSetEditor.putString("PREFER_ADID", adid)
        disSetEditor.putBoolean("PREFER_INSPECTION", isInspect)
        disSetEditor.apply()
    }

    /**
     * Set openid from offerwall
     *
     * @param context Activity Context
     * @param openid from offerwall
     */
    @JvmStatic
    fun setOpenID(context: Context, openid: String?) {
        val disSetEditor =
            context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE).edit()
        disSetEditor.putString("PREFER_OPEN_ID", openid)
        disSetEditor.apply()
    }

    /**
     * Save h
     */
    @JvmStatic
    fun setH(h: String?) {
        SdkConfig.h = h
    }
}
