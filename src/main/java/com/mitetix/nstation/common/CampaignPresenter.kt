/*
 * Runs the join-and-reward flow for ad campaigns. It decides how a join click is handled, calls
 * the server through ApiClient, and reacts to each response with app launches, dialogs, toasts,
 * broadcasts or follow-up requests. The calls share state: the context and preferences set by
 * initialize (every request builds a fresh ApiClient from those preferences), the countdown timer
 * that blocks new joins while set, the package-install receiver registered after a join, and the
 * set of joined campaign IDs. A join either goes straight to requestReward when the server returns
 * a key, or opens a landing page followed by a timer or an install watch. parseCampaignRow
 * separately turns one JSON row into a Campaign.
 */
package com.mitetix.nstation.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.mitetix.nstation.R
import com.mitetix.nstation.model.CampImage
import com.mitetix.nstation.model.Campaign
import com.mitetix.nstation.model.Campaign2
import com.mitetix.nstation.network.ApiClient
import com.mitetix.nstation.network.ResponseListener
import com.mitetix.nstation.network.RewardMap
import com.mitetix.nstation.ui.activity.InAppBrowserActivity
import org.json.JSONObject

/**
 * Tag for every log call in this file; the direct Log.w and Log.e calls prefix it with "MLog ".
 */
private const val TAG = "CampaignPresenter"

class CampaignPresenter {

    /**
     * Read by every callback when it shows UI. Most paths check whether it is a live Activity
     * before building a dialog, but requestConv casts it straight to InAppBrowserActivity.
     */
    @SuppressLint("StaticFieldLeak")
    var context: Context? = null

    /**
     * Set only in initialize, so any request made before that throws
     * UninitializedPropertyAccessException. Each request method hands it to a new ApiClient.
     */
    lateinit var preferences: SharedPreferences

    /**
     * Maps server error codes, held as strings, to string resource IDs. Its keys decide which
     * failed join responses get a specific message rather than the generic one.
     */
    val rewardMap = RewardMap()

    var campaignRow: CampaignRowHolder? = null

    /**
     * At most one is registered at a time, because joinWithCarrier unregisters the old receiver
     * before it creates and registers a new one.
     */
    private var campaignReceiver: CampaignReceiver? = null

    var actionCallback: ActionCallback? = null

    /**
     * Filled only in joinWithCarrier, and only once the install receiver for that campaign has
     * been registered.
     */
    val joinedIds: HashSet<Int> = HashSet()

    /**
     * While non-null, onJoinClick refuses every join with a waiting toast. It is assigned in
     * showLaunchDialog and joinWithCarrier.
     */
    var countdown: CampaignTimer? = null

    /**
     * Must run before any join or request method, since they all read preferences and most
     * dereference context.
     */
    fun initialize(context: Context) {
        this.context = context
        preferences = context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)
    }

    /**
     * Android throws IllegalArgumentException for a receiver that is not registered. That case is
     * swallowed and only logged when debug logging is on, so calling this twice is harmless.
     */
    fun unregisterInstallReceiver(context: Context?) {
        try {
            context!!.unregisterReceiver(campaignReceiver)
        } catch (e: IllegalArgumentException) {
            if (Logger.debugEnabled) {
                Log.w("MLog $TAG", "unregisterReceiver e : ", e)
            }
        }
    }

    /**
     * Routes a join click. A running countdown wins first. bmId 2 or 3 with the campaign package
     * already installed asks the server for the campaign state. bmId 2 or 3 without the package
     * goes to joinWithCarrier, and any other bmId goes to joinWithoutCarrier. Example: bmId 3 with
     * the package missing calls joinWithCarrier.
     */
    fun onJoinClick(c: Campaign2) {
        if (countdown != null) {
            Toast.makeText(context, R.string.ns_participation_waiting, Toast.LENGTH_LONG).show()
        } else if (c.bmId == 3 || c.bmId == 2) {
            val packageManager = context!!.packageManager
            if (NStationUtils.isPackageInstalled(packageManager, c.campaignPackage)) {
                // app already installed: ask for the campaign state
                requestState(c.campId)
            } else {
                joinWithCarrier(c)
            }
        } else {
            joinWithoutCarrier(c)
        }
    }

    /**
     * Offers to open the campaign's app if it has a launcher activity, and offers joinWithCarrier
     * if it does not.
     */
    fun showLaunchDialog(campaign: Campaign2, activity: Activity) {
        val packageManager = activity.packageManager
        val packageName = campaign.campaignPackage.toString()
        val launchIntent = Intent(Intent.ACTION_MAIN)
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        launchIntent.setPackage(packageName)
        // Matches only activities in that package that declare MAIN with the LAUNCHER category.
        // When several match, the first result is used.
        val resolveInfoList = packageManager.queryIntentActivities(launchIntent, 0)
        if (resolveInfoList.isNotEmpty()) {
            // An explicit component makes startActivity open exactly the resolved activity rather
            // than resolving again.
            val altLaunchIntent = Intent().setComponent(
                ComponentName(
                    resolveInfoList[0].activityInfo.packageName,
                    resolveInfoList[0].activityInfo.name
                )
            )
            AlertDialog.Builder(activity)
                .setTitle(R.string.ns_notice)
                .setMessage(R.string.ns_start_app)
                .setPositiveButton(R.string.ns_confirm) {
                        _, _ ->
                    activity.startActivity(altLaunchIntent)
                    // Only bmCheck 2 starts a timer here. It is created after startActivity, so
                    // the timer begins as the app is opened.
                    val bmCheck = campaign.bmCheck
                    if (bmCheck == 2) {
                        countdown = CampaignTimer(
                            this,
                            campaign.campId,
                            campaign.browserType,
                            campaign.rewardType
                        )
                        countdown!!.start()
                    }
                }
                .setNegativeButton(R.string.ns_cancel) { dialog, _ -> dialog.dismiss() }
                .show()
        } else {
            AlertDialog.Builder(activity)
                .setTitle(R.string.ns_notice)
                .setMessage(R.string.ns_not_installed)
                .setPositiveButton(R.string.ns_confirm) {
                        _, _ ->
                    joinWithCarrier(campaign)
                }
                .setNegativeButton(R.string.ns_cancel) { dialog, _ -> dialog.dismiss() }
                .show()
        }
    }

    /**
     * Sends the join request with the campaign ID, the first creative's ID, the Android ID and the
     * SIM operator name, then handles the result in the callback below.
     */
    fun joinWithCarrier(c: Campaign2) {
        val client = ApiClient(preferences)
        val campaignId = c.campId
        // Null when the campaign has no creative list. Otherwise the first creative's ID is used.
        val ctvId = c.ctvs?.get(0)?.ctvId
        val androidId = NStationUtils.getAndroidId(context)
        val telephonyManager =
            context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val operator = telephonyManager.simOperatorName
        Logger.logDebug("getSimOperatorName operator:", operator)

        client.joinCampaign(campaignId, ctvId, androidId, operator!!) {
            success, obj, response ->
            try {
                Logger.logError(TAG, "getJoin error : $obj")
                // On success obj holds the response body as JSON. An "nstkey" field means the
                // reward can be claimed at once, so no landing page is opened.
                if (success) {
                    val responseObject = JSONObject(obj.toString())
                    if (responseObject.has("nstkey")) {
                        val nstKey = responseObject.optString("nstkey")
                        requestReward(c.campId, nstKey)
                    } else {
                        // Without a key, the landing URL is handed to whatever app handles
                        // ACTION_VIEW for it.
                        val landingUrl = responseObject.optString("lurl")
                        val i = Intent(Intent.ACTION_VIEW)
                        i.data = Uri.parse(landingUrl)
                        context!!.startActivity(i)
                        // With bmCheck 1 a timer replaces the install watch. The return skips the
                        // receiver, the joinedIds entry, the callback and the agent join below.
                        if (c.bmCheck == 1) {
                            val countdown = CampaignTimer(this, c.campId, c.browserType, c.rewardType)
                            this.countdown = countdown
                            countdown.start()
                            return@joinCampaign
                        }
                        // Package-added broadcasts carry a package: URI as their data, so the
                        // filter needs the "package" scheme or it matches none of them.
                        val filter = IntentFilter()
                        filter.addAction(Intent.ACTION_PACKAGE_ADDED)
                        filter.addDataScheme("package")
                        // Drops the previous campaign's receiver so only the latest joined
                        // campaign is watched.
                        if (campaignReceiver != null) {
                            unregisterInstallReceiver(context)
                        }
                        campaignReceiver = CampaignReceiver(c, this)
                        // ContextCompat applies the export flag in a way that works across Android
                        // versions.
                        ContextCompat.registerReceiver(context!!, campaignReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
                        joinedIds.add(c.campId)
                        if (actionCallback != null) {
                            actionCallback?.onCampaignJoined()
                        }
                        // The agent join is reported only when an open ID has been stored in
                        // preferences under this key.
                        val openId = preferences.getString("PREFER_OPEN_ID", null)
                        if (openId != null) {
                            requestAgentJoin(openId)
                        }
                    }
                } else when (obj) {
                    "509" -> {
                        // For this code the raw response text is parsed again to read
                        // "pendingreward", which fills the placeholder in the ns_509 format
                        // string.
                        val pendingReward = JSONObject(response).optString("pendingreward")
                        val message = context!!.getString(R.string.ns_509)
                        val formattedMessage = String.format(message, pendingReward)
                        val activity = context
                        // Since && binds tighter than ||, this reads as null, or (an Activity that
                        // is finishing). In those cases a toast stands in for the dialog.
                        if (activity == null || activity is Activity && activity.isFinishing) {
                            Toast.makeText(context, formattedMessage, Toast.LENGTH_LONG).show()
                        } else {
                            val dialogActivity = activity as Activity
                            AlertDialog.Builder(dialogActivity)
                                .setTitle(R.string.ns_notice)
                                .setMessage(formattedMessage)
                                .setPositiveButton(R.string.ns_confirm) { _, _ ->
                                    dialogActivity.sendBroadcast(Intent().setAction("action_list_change"))
                                    // Confirming sends the same three action broadcasts as
                                    // showMessageDialog.
                                    dialogActivity.sendBroadcast(Intent().setAction("action_detail_finish"))
                                    dialogActivity.sendBroadcast(Intent().setAction("action_carousel_change"))
                                }
                                .show()
                        }
                    }
                    in listOf("401", "502", "407", "500", "501", "410", "504") -> {
                        // The fixed list is checked before rewardMap.keys, so a code in both gets
                        // a dialog rather than a toast. The !! relies on rewardMap holding every
                        // listed code. Example: "401" opens a dialog, a code only in rewardMap
                        // shows a toast, and an unknown code shows the generic message.
                        val resId = rewardMap[obj]!!
                        showMessageDialog(resId)
                    }
                    in rewardMap.keys -> {
                        val resId = rewardMap[obj]!!
                        Toast.makeText(context, resId, Toast.LENGTH_LONG).show()
                    }
                    else -> {
                        Toast.makeText(
                            context,
                            R.string.ns_not_participation_campaign,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } catch (e: Exception) {
                // Any exception from JSON parsing or UI calls is printed here, so it never escapes
                // the network callback.
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends the same join request as joinWithCarrier, but a success without a key only opens the
     * landing page. No timer, install receiver, joinedIds entry or agent join follows.
     */
    fun joinWithoutCarrier(c: Campaign2) {
        val client = ApiClient(preferences)
        val campaignId = c.campId
        val ctvId = c.ctvs?.get(0)?.ctvId
        val androidId = NStationUtils.getAndroidId(context)
        val telephonyManager =
            context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val operator = telephonyManager.simOperatorName
        Logger.logDebug("getSimOperatorName operator:", operator)

        client.joinCampaign(campaignId, ctvId, androidId, operator!!) {
            success, obj, response ->
            try {
                Logger.logError(TAG, "getJoin2 error : $obj")
                if (success) {
                    val responseObject = JSONObject(obj.toString())
                    if (responseObject.has("nstkey")) {
                        val nstKey = responseObject.optString("nstkey")
                        requestReward(c.campId, nstKey)
                    } else {
                        val landingUrl = responseObject.optString("lurl")
                        // browserType 2 opens the landing URL in an external viewer. Every other
                        // value uses InAppBrowserActivity, passing along the extracted subParam.
                        if (c.browserType == 2) {
                            val i = Intent(Intent.ACTION_VIEW)
                            i.data = Uri.parse(landingUrl)
                            context!!.startActivity(i)
                        } else {
                            // Takes everything after the first "subparam=" in convurl. For
                            // example, a convurl ending "?a=1&subparam=abc&b=2" gives "abc&b=2".
                            // Without convurl or the marker it stays empty.
                            var subParam = ""
                            if (responseObject.has("convurl")) {
                                val convUrl = responseObject.optString("convurl")
                                val index = convUrl.indexOf("subparam=", 0)
                                if (index != -1) {
                                    subParam = convUrl.substring(index + "subparam=".length)
                                }
                            }
                            val i = Intent(context, InAppBrowserActivity::class.java)
                            // The whole campaign travels to the browser screen as a parcelable
                            // extra, together with the landing URL and subParam.
                            i.putExtra("INTENT_CAMP_PARCELABLE", c)
                            i.putExtra("lurl", landingUrl)
                            i.putExtra("subParam", subParam)
                            context!!.startActivity(i)
                        }
                    }
                } else when (obj) {
                    "509" -> {
                        val pendingReward = JSONObject(response).optString("pendingreward")
                        val message = context!!.getString(R.string.ns_509)
                        val formattedMessage = String.format(message, pendingReward)
                        val activity = context
                        if (activity == null || activity is Activity && activity.isFinishing) {
                            Toast.makeText(context, formattedMessage, Toast.LENGTH_LONG).show()
                        } else {
                            val dialogActivity = activity as Activity
                            AlertDialog.Builder(dialogActivity)
                                .setTitle(R.string.ns_notice)
                                .setMessage(formattedMessage)
                                .setPositiveButton(R.string.ns_confirm) { _, _ ->
                                    dialogActivity.sendBroadcast(Intent().setAction("action_list_change"))
                                    dialogActivity.sendBroadcast(Intent().setAction("action_detail_finish"))
                                    dialogActivity.sendBroadcast(Intent().setAction("action_carousel_change"))
                                }
                                .show()
                        }
                    }
                    in listOf("401", "502", "407", "500", "501", "410", "504") -> {
                        val resId = rewardMap[obj]!!
                        showMessageDialog(resId)
                    }
                    in rewardMap.keys -> {
                        val resId = rewardMap[obj]!!
                        Toast.makeText(context, resId, Toast.LENGTH_LONG).show()
                    }
                    else -> {
                        Toast.makeText(
                            context,
                            R.string.ns_not_participation_campaign,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } catch (e: Exception) {
                // Unlike joinWithCarrier, failures here are logged only when debug logging is on.
                if (Logger.debugEnabled) {
                    Log.e("MLog $TAG", "getJoin2", e)
                }
            }
        }
    }

    /**
     * Shows a message that needs acknowledging. It falls back to a toast when there is no usable
     * Activity, and confirming sends the three list, detail and carousel action broadcasts.
     */
    fun showMessageDialog(resId: Int) {
        val activity = context
        if (activity == null || activity is Activity && activity.isFinishing) {
            Toast.makeText(context, resId, Toast.LENGTH_LONG).show()
        } else {
            val dialogActivity = activity as Activity
            AlertDialog.Builder(dialogActivity)
                .setTitle(R.string.ns_notice)
                .setMessage(resId)
                .setPositiveButton(R.string.ns_confirm) { _, _ ->
                    dialogActivity.sendBroadcast(Intent().setAction("action_list_change"))
                    dialogActivity.sendBroadcast(Intent().setAction("action_detail_finish"))
                    dialogActivity.sendBroadcast(Intent().setAction("action_carousel_change"))
                }
                .show()
        }
    }

    /**
     * Reports the agent join with the stored open ID. Success is only logged, while failure shows
     * a retry toast.
     */
    fun requestAgentJoin(openId: String) {
        val client = ApiClient(preferences)

        val callback = ResponseListener {
            success, obj, response ->
            try {
                if (success) {
                    Logger.logDebug(TAG, "getAgentJoin success")
                } else {
                    Logger.logError(TAG, "getAgentJoin error : $obj")
                    Toast.makeText(context, R.string.ns_try_again, Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                if (Logger.debugEnabled) {
                    Log.e("MLog $TAG", "getAgentJoin", e)
                }
            }
        }
        // The URL, method, callback and parameters are all set on the client before execute, so
        // the request carries them.
        client.requestUrl = client.partnerUrl + "/agent/join"
        client.httpMethod = "GET"
        client.callback = callback
        client.params.put("openid", openId)
        client.execute()
    }

    /**
     * Asks the server for the user's state in an already-installed campaign and maps each state to
     * a toast, or to a reward request for state 3.
     */
    fun requestState(campaignId: Int) {
        val client = ApiClient(preferences)
        client.requestState(campaignId) {
            success, obj, response ->
            if (!success) {
                Logger.logError(TAG, "getState error : $obj")
            } else {
                try {
                    val responseObject = JSONObject(obj.toString())
                    // optInt yields 0 when "state" is missing, which matches no branch, so nothing
                    // is shown. States outside 1 to 5 are likewise ignored.
                    val state = responseObject.optInt("state")
                    val nstKey = responseObject.optString("nstkey")

                    when (state) {
                        1 -> {
                            Toast.makeText(context, R.string.ns_uninstall_retry, Toast.LENGTH_LONG).show()
                        }
                        2 -> {
                            Toast.makeText(context, R.string.ns_user_has_successfully_participated, Toast.LENGTH_LONG).show()
                        }
                        3 -> {
                            // Uses the key returned with this state response, not one stored on a
                            // campaign.
                            requestReward(campaignId, nstKey)
                        }
                        4 -> {
                            Toast.makeText(context, R.string.ns_user_has_already_participated, Toast.LENGTH_LONG).show()
                        }
                        5 -> {
                            Toast.makeText(context, R.string.ns_accumulation_expiration, Toast.LENGTH_LONG).show()
                        }
                    }
                } catch (e: Exception) {
                    if (Logger.debugEnabled) {
                        Log.e("MLog $TAG", "getState", e)
                    }
                }
            }
        }
    }

    /**
     * Claims the reward with a GET to baseUrl + "/reward". The client's stored keys and IDs are
     * sent along with the campaign ID and key, and success shows the completion dialog.
     */
    fun requestReward(campaignId: Int, nstKey: String?) {
        val client = ApiClient(preferences)

        val callback = ResponseListener {
            success, obj, response ->
            try {
                if (success) {
                    showMessageDialog(R.string.ns_participation_complete)
                } else {
                    Toast.makeText(context, R.string.ns_try_again, Toast.LENGTH_LONG).show()
                    Logger.logError(TAG, "getReward error : $obj")
                }
            } catch (e: Exception) {
                if (Logger.debugEnabled) {
                    Log.e("MLog $TAG", "getReward", e)
                }
            }
        }

        client.requestUrl = client.baseUrl + "/reward"
        client.httpMethod = "GET"
        client.callback = callback
        client.params.put("mkey", client.mKey)
        client.params.put("mckey", client.mcKey)
        client.params.put("campid", campaignId)
        client.params.put("userid", client.userId)
        client.params.put("adid", client.adId)
        client.params.put("os", "android")
        // nstKey is nullable and is passed into params as given.
        client.params.put("nstkey", nstKey)
        client.execute()
    }

    /**
     * Reports a conversion with a GET to baseUrl + "/conv", sending the subParam taken from the
     * landing response.
     */
    fun requestConv(campaign: Campaign2, subParam: String) {
        val client = ApiClient(preferences)
        val campaignId = campaign.campId

        val callback = ResponseListener {
            success, obj, response ->
            try {
                if (success) {
                    val jsonObject = JSONObject(obj.toString())
                    if (jsonObject.has("result")) {
                        val result = jsonObject.optString("result")
                        // Only a result of "200" triggers the alert and the carousel and list
                        // broadcasts. Any other result, or none, is only logged as a success.
                        if ("200" == result) {
                            val message = context!!.getString(R.string.ns_user_has_already_participated_check_event_page)
                            (context as InAppBrowserActivity).showAlert(message)
                            context!!.sendBroadcast(Intent().setAction("action_carousel_change"))
                            context!!.sendBroadcast(Intent().setAction("action_list_change"))
                        }
                    }
                    Logger.logDebug(TAG, "getConv success" + obj)
                } else {
                    Logger.logError(TAG, "getConv error : $obj")
                    Toast.makeText(context, R.string.ns_try_again, Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                if (Logger.debugEnabled) {
                    Log.e("MLog $TAG", "getConv", e)
                }
            }
        }

        client.requestUrl = client.baseUrl + "/conv"
        client.httpMethod = "GET"
        client.callback = callback
        client.params.put("mkey", client.mKey)
        client.params.put("mckey", client.mcKey)
        client.params.put("campid", campaignId)
        client.params.put("userid", client.userId)
        client.params.put("adid", client.adId)
        client.params.put("subparam", subParam)
        client.execute()
    }

    companion object {
        @JvmField
        var instance: CampaignPresenter? = null

        @JvmStatic
        fun parseCampaignRow(o: JSONObject, adType: Int, rewardType: Int): Campaign {
            val c = Campaign()
            c.adType = adType
            c.rewardType = rewardType
            c.campId = o.optInt("campid", -1)
            c.bmId = o.optInt("bm", -1)
            c.bmCheck = o.optInt("bmcheck", -1)
            c.name = o.optString("name", "")
            // This and the other unassigned opt calls read a value and discard it, so they leave
            // the Campaign unchanged.
            o.optString("engname", "")
            c.detailPage = o.optInt("detailpage", -1)
            c.campaignPackage = o.optString("package", "")
            o.optString("ctvurl", "")
            o.optInt("ctvwidth", -1)
            o.optInt("ctvheight", -1)
            c.joinDesc = o.optString("joindesc", "")
            o.optString("rewardcondition", "")
            c.rewardDesc = o.optString("rewarddesc", "")
            o.optString("notice", "")
            c.cta = o.optString("cta", "")
            o.optString("category", "")
            c.rewardPrice = o.optDouble("rewardprice", 0.0)
            c.priceMark = o.optString("pricemark", "")
            o.optInt("cpsprice", -1)
            c.cpsDcPrice = o.optInt("cpsdcprice", -1)
            o.optString("carrier", "")
            o.optInt("targetagemin", -1)
            o.optInt("targetagemax", -1)
            o.optInt("gender", -1)
            // The one-argument optString returns "" for a missing key, so these fields are never
            // null from this call.
            c.retentionType = o.optString("retentiontype")
            c.nstKey = o.optString("nstkey")
            c.convFlag = o.optInt("convflag", -1)
            c.orderSeq = o.optInt("orderseq", -1)
            // Unlike the other ints, these default to 1 and 30 rather than -1.
            c.browserType = o.optInt("browsertype", 1)
            c.retentionSec = o.optInt("retentionsec", 30)

            val ctvArray = o.optJSONArray("ctv")
            val ctvs = ArrayList<CampImage>()
            // The !! assumes the row has a "ctv" array.
            for (i in 0 until ctvArray!!.length()) {
                // Each entry is parsed on its own, so one bad element is skipped without losing
                // the rest. An empty array yields an empty list.
                try {
                    val jCtv = ctvArray.getJSONObject(i)
                    val ctvId = jCtv.optInt("ctvid", 0)
                    val nativeUrl = jCtv.optString("nativeurl", "")
                    val iconUrl = jCtv.optString("iconurl", "")
                    val viewUrl = jCtv.optString("viewurl", "")
                    val impUrl = jCtv.optString("impurl", "")
                    val ctv = CampImage(ctvId, nativeUrl, iconUrl, viewUrl, impUrl)
                    ctvs.add(ctv)
                } catch (ignored: Exception) {
                }
            }
            c.ctvs = ctvs
            return c
        }
    }
}
