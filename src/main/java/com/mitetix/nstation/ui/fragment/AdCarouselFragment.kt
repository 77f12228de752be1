/*
 * Hosts the ad campaign carousel. When the view is created, it marks the placement as carousel,
 * sets up the shared CampaignPresenter and registers AdCarouselReceiver for two actions, then
 * either shows the privacy dialog or fills the view at once. init binds adCarouselView. getLists
 * then runs after the ad id fetch: it requests campaigns for the SIM operator, drops campaigns
 * filtered by installed packages and hands the rest to the view, while getVisit sends a visit
 * request in parallel. The receiver calls back into getLists and adCarouselView, so both rely on
 * init having run.
 */
package com.mitetix.nstation.ui.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RequiresPermission
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.mitetix.nstation.R
import com.mitetix.nstation.common.CampaignPresenter
import com.mitetix.nstation.common.Logger
import com.mitetix.nstation.common.NStationUtils
import com.mitetix.nstation.common.PlacementType
import com.mitetix.nstation.common.SdkConfig
import com.mitetix.nstation.model.Campaign
import com.mitetix.nstation.network.ApiClient
import com.mitetix.nstation.ui.control.AdCarouselView
import com.mitetix.nstation.ui.dialog.PrivacyDialog
import com.mitetix.nstation.ui.dialog.PrivacyDialogListener
import org.json.JSONArray
import org.json.JSONObject

class AdCarouselFragment : Fragment {
    private var context: Context? = null
    private var adList = ArrayList<Campaign>()

    constructor()
    /**
     * Only stores the context; a fragment rebuilt through the no-argument constructor leaves this
     * field null.
     */
    constructor(context: Context?) {
        this.context = context
    }

    /**
     * Assigned only in init, so any access before consent is given and init runs throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var adCarouselView: AdCarouselView
    private val broadcastReceiver: BroadcastReceiver = AdCarouselReceiver(this)
    private lateinit var cp: CampaignPresenter
    /**
     * Assigned in onViewCreated and read later inside the getLists response callback.
     */
    lateinit var sp: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ad_carousel, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Set on every view creation and again in onResume, so the shared SdkConfig value names
        // this placement whenever this screen is in front.
        SdkConfig.placementType = PlacementType.CAROUSEL
        // Creates the shared presenter lazily; later fragments reuse the same instance, and its
        // joinedIds is cleared after each list response.
        if (CampaignPresenter.instance == null) {
            CampaignPresenter.instance = CampaignPresenter()
        }
        cp = CampaignPresenter.instance!!
        cp.initialize(requireContext())
        val intentFilter = IntentFilter("action_carousel_change")
        intentFilter.addAction("ACTION_CAROUSEL_NOTIFICATION")
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; the matching
        // unregister in onDestroyView ties the receiver's life to the view.
        ContextCompat.registerReceiver(requireContext(), broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        sp = requireContext().getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)
        val privacyPopup = sp.getBoolean("PREFER_PRIVACY_POPUP", false)
        val privacyAgree = sp.getBoolean("PREFER_PRIVACY_AGREE", false)

        // The dialog appears only when the popup flag is on and consent has not been stored; if
        // the popup is off or consent was already given, init runs straight away.
        if (privacyPopup && !privacyAgree) {
            val privacyDialog = PrivacyDialog(requireContext(), object : PrivacyDialogListener {
                @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
                override fun onAgree() {
                    init(view)
                }

                override fun onDecline() {
                    // Declining finishes every activity in the task below and including this one,
                    // instead of just closing the dialog.
                    getActivity()?.finishAffinity()
                }
            })
            privacyDialog.show()
        } else {
            init(view)
        }


    }

    public override fun onResume() {
        super.onResume()
        SdkConfig.placementType = PlacementType.CAROUSEL
        // Re-initializes the shared presenter with the current context on every resume.
        cp.initialize(requireContext())
    }

    override fun onDestroyView() {
        // Registered in onViewCreated, so released with the view.
        requireContext().unregisterReceiver(broadcastReceiver)
        super.onDestroyView()
    }

    @RequiresPermission(allOf = [Manifest.permission.READ_PHONE_STATE])
    internal fun init(view: View) {
        adCarouselView = view.findViewById(R.id.ad_carousel_view)
        adCarouselView.setTitleText(getString(R.string.nstation_title))
        // getLists waits for fetchAdId's callback, while getVisit starts at once without waiting.
        NStationUtils.fetchAdId(getContext()) { getLists() }

        getVisit()
    }

    @SuppressLint("Range")
    @RequiresPermission(allOf = [Manifest.permission.READ_PHONE_STATE])
    internal fun getLists() {
        // The response may arrive after the fragment has detached; returning here avoids
        // requireContext throwing.
        if (getContext() == null) {
            return
        }
        val sharedPreferences = requireContext().getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)
        val apiClient = ApiClient(sharedPreferences)

        var cntCampRef: String? = null

        val telephonyManager =
            getContext()!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The SIM operator name is the only argument sent with the campaign request.
        val operator: String = telephonyManager.simOperatorName
        Logger.logDebug("getSimOperatorName operator:", operator)

        apiClient.requestCampaigns(operator) { isSuccess, data, response ->
            if (!isSuccess) {
                Logger.logError("NStationFragment", "getLists error : $data")
                // Example: data "java.net.SocketTimeoutException: timeout" contains "Exception:"
                // and shows "java.net.SocketTimeoutException", while data "500" shows "Error Code
                // : 500".
                val errMsg =
                    if (data.toString().contains("Exception:")) data.toString().split(":")[0] else ("Error Code : $data")
                adCarouselView.setError(errMsg)
                return@requestCampaigns
            }
            // Replaced on each successful response, so campaigns from an earlier response never
            // mix with the new ones.
            adList = ArrayList<Campaign>()
            try {
                Logger.logDebug("NStationFragment", "obj length:" + data.toString().length)
                val jObjCamp = JSONObject(data.toString())
                val ja = jObjCamp.optJSONArray("camp")
                // -1 marks a missing field; adtype and rewardtype are passed unchanged to
                // parseCampaignRow for every row.
                val adtype = jObjCamp.optInt("adtype", -1)
                val rewardtype = jObjCamp.optInt("rewardtype", -1)
                val priceDecimal = jObjCamp.optInt("pricedecimal", -1)
                val noticeContents = jObjCamp.optString("noticecontents", "null")
                // Saved before any row is parsed, so these values persist even when a later row
                // throws.
                sp.edit().putInt("PREFER_PRICE_DECIMAL", priceDecimal)
                    .putString("PREFER_NOTICE_CONTENTS", noticeContents).apply()
                if (ja != null && ja.length() > 0) {
                    var i: Int = 0
                    val len: Int = ja.length()
                    while (i < len) {
                        val jo = ja.getJSONObject(i)

                        // Rows whose installed-package rules exclude this device are skipped; i is
                        // advanced here because continue bypasses the increment at the end of the
                        // loop.
                        if (isNotTarget(jo)) {
                            i++
                            continue
                        }

                        val campaign: Campaign = CampaignPresenter.parseCampaignRow(jo, adtype, rewardtype)
                        adList.add(campaign)
                        cntCampRef = if (cntCampRef == null) campaign.priceMark else cntCampRef
                        i++
                    }
                }
            } catch (e: Exception) {
                // Any exception stops parsing the remaining rows, but campaigns already added stay
                // in adList and are still shown below.
                if (Logger.debugEnabled) {
                    Log.w("MLog NStationFragment", "getLists", e)
                }
            }
            Logger.logDebug("NStationFragment", "adList.size:" + adList.size)
            // An empty result leaves whatever the view was already showing.
            if (adList.size > 0) {
                adCarouselView.setList(adList)
            }

            // Read back from preferences, so the value is -1 when the response lacked
            // pricedecimal, and the previously stored value when the JSON itself failed to parse.
            val priceDecimal = sp.getInt("PREFER_PRICE_DECIMAL", -1)
            adCarouselView.setPriceDecimal(priceDecimal)

            // Runs after every successful response, even when parsing failed partway.
            cp.joinedIds.clear()
        }
    }

    /**
     * Fire-and-forget: the response data is ignored and failures are only logged.
     */
    private fun getVisit() {
        val sp = requireContext().getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)
        val apiClient = ApiClient(sp)
        apiClient.requestVisit { isSuccess, data, response ->
            if (!isSuccess) {
                Logger.logError("NStationFragment", "getLists error : $data")
            }
        }
    }

    @SuppressLint("QueryPermissionsNeeded")
    private fun isNotTarget(jo: JSONObject): Boolean {
        // DeTargetPackage
        if (jo.has("detargetpackage")) {
            val detarget: JSONArray = jo.getJSONArray("detargetpackage")
            val len: Int = detarget.length()
            run {
                var i: Int = 0
                while (i < len) {
                    // A non-string entry throws ClassCastException, which the try block in
                    // getLists catches, ending the row loop.
                    if (NStationUtils.isPackageInstalled(requireContext().packageManager,  detarget.get(i) as String)) {
                        Logger.logDebug(
                            "NStationFragment", "isNotTarget campid : " +
                                    jo.optInt("campid", -1) + " / detargetpackage" + detarget.get(i)
                        )
                        return true
                    }
                    i++
                }
            }
        }

        // TargetPackage
        if (jo.has("targetpackage")) {
            val target: JSONArray = jo.getJSONArray("targetpackage")
            if (target.length() < 1) {
                return false // 값이 없으면 패스
            }
            var isTarget = false
            val len: Int = target.length()
            var i: Int = 0
            while (i < len) {
                if (NStationUtils.isPackageInstalled(requireContext().packageManager, target.get(i) as String)) {
                    // The loop keeps checking after a match; the outcome is the same once isTarget
                    // is true.
                    isTarget = true
                }
                i++
            }
            if (!isTarget) {
                Logger.logDebug(
                    "NStationFragment",
                    "isNotTarget campid : " + jo.optInt("campid", -1) + " / targetpackage" + target
                )
                return true
            }
        }
        return false
    }
}
