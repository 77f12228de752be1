/*
 * Shows an offerwall screen of reward campaigns. On view creation it loads the shared campaign
 * manager, registers a non-exported receiver for list-change actions, and then either shows a
 * privacy dialog or calls init directly. After the advertising id fetch completes, init triggers
 * getLists, which requests the campaign list and drops rows using installed-package rules. It
 * sorts the remaining rows into six lists by response section and campaign type, and gives the
 * lists for the selected tab to the adapter along with a summed price. onResume and onPause start
 * and stop the header pager's delayed auto-scroll, and onDestroy unregisters the receiver and
 * releases the campaign manager.
 */
package com.mitetix.nstation.ui.fragment

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.mitetix.nstation.NStation
import com.mitetix.nstation.R
import com.mitetix.nstation.common.AdType
import com.mitetix.nstation.common.AppState
import com.mitetix.nstation.common.CampaignManager
import com.mitetix.nstation.common.Logger
import com.mitetix.nstation.common.NStationUtils
import com.mitetix.nstation.model.Campaign
import com.mitetix.nstation.network.ApiRequest
import com.mitetix.nstation.ui.activity.WebViewActivity
import com.mitetix.nstation.ui.adapter.CampaignAdapter
import com.mitetix.nstation.ui.dialog.PrivacyDialog
import org.json.JSONObject
import java.util.Locale

class NStationFragment : Fragment() {
    /**
     * Campaigns from "camp" whose type is not 4. They are shown on tab 0 together with
     * otherHouseList and bannerOfferwallList.
     */
    internal var otherList = ArrayList<Campaign>()
    /**
     * Campaigns from "camp" with type 4. They are shown on tab 1 together with cpsHouseList and
     * bannerCpsDaList.
     */
    internal var cpsList = ArrayList<Campaign>()
    /**
     * Rows from "housemd", split by the same type-4 rule into this list or cpsHouseList.
     */
    internal var otherHouseList = ArrayList<Campaign>()
    internal var cpsHouseList = ArrayList<Campaign>()
    /**
     * Every kept row of "bannerofferwall", whatever its type; bannerCpsDaList holds "bannercpsda"
     * rows in the same way.
     */
    internal var bannerOfferwallList = ArrayList<Campaign>()
    internal var bannerCpsDaList = ArrayList<Campaign>()
    private lateinit var tabs: TabLayout
    /**
     * Stays null until init creates it, so the lifecycle methods and the retry button check it
     * before use.
     */
    internal var campaignAdapter: CampaignAdapter? = null
    internal lateinit var ivTop: ImageView
    private lateinit var llErrorRefresh: LinearLayout
    private lateinit var tvErrorCode: TextView
    private lateinit var tvRewardButton: TextView
    /**
     * Progress dialog from the latest getLists call; each call replaces it with a new one.
     */
    private var dialog: Dialog? = null
    /**
     * Shared CampaignManager.instance. onViewCreated assigns it before init, which hands it to the
     * adapter.
     */
    private lateinit var cp: CampaignManager
    /**
     * Opened in onViewCreated before init; init and getLists read their display flags from it.
     */
    lateinit var sp: SharedPreferences
    /**
     * Built with this fragment at construction, registered in onViewCreated and unregistered in
     * onDestroy.
     */
    private var broadcastReceiver: BroadcastReceiver = Broadcast_PACKAGE(this)

    private lateinit var ivRequest: TextView
    private lateinit var tv_ns_title_sub: TextView

    /**
     * Needs cp and sp to be set already. onViewCreated calls it directly only when no privacy
     * dialog is required.
     */
    internal fun init(view: View) {
        // 지급 요청 사용법 링크
        if (activity?.findViewById<TextView>(R.id.tv_ns_title) != null) {
            ivRequest = requireActivity().findViewById(R.id.iv_inquiry)
            ivRequest.visibility = View.VISIBLE
            ivRequest.setOnClickListener {
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("title", getString(R.string.ns_use_request))
                // The page URL is the API base from buildApiUri plus a "reward-inquiry.html" path
                // segment. It is passed to WebViewActivity under "lurl", with the title under
                // "title".
                val uri =
                    NStationUtils.buildApiUri(requireContext()).appendPath("reward-inquiry.html")
                        .build()
                Logger.debug("Util", uri.toString())
                intent.putExtra(
                    "lurl",
                    uri.toString()
                )
                requireContext().startActivity(intent)
            }

            tv_ns_title_sub = requireActivity().findViewById(R.id.tv_ns_title_sub)
            tv_ns_title_sub.visibility = View.GONE
        }
        tabs = view.findViewById(R.id.tabs)
        val vLine = view.findViewById<View>(R.id.v_line)
        val rv_list = view.findViewById<RecyclerView>(R.id.rv_list)
        rv_list.layoutManager = LinearLayoutManager(context)
        llErrorRefresh = view.findViewById(R.id.ll_error_refresh)
        tvErrorCode = view.findViewById(R.id.tv_error_code)
        tvRewardButton = view.findViewById(R.id.tv_reward_button)
        campaignAdapter = CampaignAdapter(requireContext(), cp)

        // The default is true, so the tabs are shown unless the preference was stored as false.
        // Only the visible case gets a tab listener.
        if (sp.getBoolean(
                "PREFER_PURCHASE_BENEFITS_VISIBILITY",
                true
            )
        ) {
            vLine.visibility = View.VISIBLE
            tabs.visibility = View.VISIBLE
            tabs.addOnTabSelectedListener(TabSelectListener(this@NStationFragment))
        } else {
            vLine.visibility = View.GONE
            tabs.visibility = View.GONE
        }

        rv_list.adapter = campaignAdapter
        // This replaces the LinearLayoutManager set earlier, so the wrapper is the manager in
        // effect.
        rv_list.layoutManager = LinearLayoutManagerWrapper(context)

        ivTop = view.findViewById(R.id.iv_top)
        ivTop.setOnClickListener { v -> scrollToTop(rv_list) }

        rv_list.addOnScrollListener(ScrollListener(this))

        // The list request waits until the advertising id fetch finishes. getLists returns early
        // if the fragment has lost its context by then.
        NStationUtils.fetchAdvertisingIdAsync(context) { this.getLists() }

        // The visit request starts at once and does not wait for the advertising id.
        getVisit()
    }

    // load campings
    fun getLists() {
        if(context==null)
            return

        dialog = Dialog(requireContext())
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val progressBar: ProgressBar
        progressBar = ProgressBar(context)
        dialog!!.setContentView(progressBar)

        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.setOnCancelListener { requireActivity().finish() }
        dialog!!.show()

        // This is the same "NStationSDK" preferences file that sp uses.
        val sharedPreferences = requireContext().getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)

        val apiRequest = ApiRequest(sharedPreferences)
        val telephonyManager = context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val simOperatorName = telephonyManager.simOperatorName
        Logger.debug("getSimOperatorName operator:", simOperatorName)
        apiRequest.requestList(
            simOperatorName!!
        )
        { isSuccess, obj, responseStr ->
            if(!isAdded || activity == null || requireActivity().isFinishing)
                return@requestList
            if (!isSuccess) {
                Logger.error("NStationFragment", "getLists error : $obj")

                dialog!!.dismiss()
                llErrorRefresh.visibility = View.VISIBLE

                // Retry calls getLists again, which shows a new progress dialog. The adapter check
                // only confirms that init has run.
                tvRewardButton.setOnClickListener { v ->
                    if (campaignAdapter != null) {
                        getLists()
                    }
                }

                // Text containing "Exception:" is cut at the first colon. For example,
                // "java.net.SocketTimeoutException: timeout" shows
                // "java.net.SocketTimeoutException", while "500" shows "Error Code : 500".
                var errorCode: String = obj.toString()
                errorCode =
                    if (errorCode.contains("Exception:")) errorCode.split(":".toRegex())
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()[0] else "Error Code : $errorCode"

                tvErrorCode.text = errorCode
                return@requestList
            } else {
                llErrorRefresh.visibility = View.GONE
            }
            // Each successful response starts from new empty lists, so rows never pile up across
            // retries.
            otherList = ArrayList()
            cpsList = ArrayList()
            otherHouseList = ArrayList()
            cpsHouseList = ArrayList()
            bannerOfferwallList = ArrayList()
            bannerCpsDaList = ArrayList()

            // price sums every kept campaign across all four sections, not just the selected tab,
            // and unit comes from the first kept campaign. For example, kept prices 100, 50 and 30
            // give 180.
            var price = 0.0
            var unit: String? = null

            try {
                val jsonObject = obj as JSONObject
                val camp = jsonObject.optJSONArray("camp")
                // The response-level adtype and rewardtype default to -1 and are passed to
                // parseCampaign for every row.
                val adtype = jsonObject.optInt("adtype", -1)
                val rewardtype = jsonObject.optInt("rewardtype", -1)
                val pricedecimal = jsonObject.optInt("pricedecimal", -1)
                val noticecontents = jsonObject.optString("noticecontents", "null")

                // pricedecimal is stored so the popup below can read it back. noticecontents falls
                // back to the text "null" when absent.
                val editor =  sp.edit()
                editor.putInt("PREFER_PRICE_DECIMAL", pricedecimal).apply()
                editor.putString("PREFER_NOTICE_CONTENTS", noticecontents).apply()

                if (null != camp && camp.length() > 0) {
                    for (i in 0 until camp.length()) {
                        val rowObject = camp.getJSONObject(i)
                        // Rows excluded by package rules are skipped before parsing, so they add
                        // nothing to the lists or to price.
                        if (isNotTarget(rowObject)) {
                            continue
                        }

                        val campaign = cp.parseCampaign(rowObject, adtype, rewardtype)
                        // Type 4 goes to the tab 1 list and every other type to the tab 0 list.
                        if (campaign.type == 4) {
                            cpsList.add(campaign)
                        } else {
                            otherList.add(campaign)
                        }

                        price += campaign.price
                        if (null == unit) {
                            unit = campaign.unit
                        }
                    }
                }
                if (jsonObject.has("housemd")) {
                    val housemd = jsonObject.optJSONArray("housemd")
                    if (null != housemd && housemd.length() > 0) {
                        for (i in 0 until housemd.length()) {
                            val rowObject = housemd.getJSONObject(i)
                            if (isNotTarget(rowObject)) {
                                continue
                            }

                            val campaign =
                                cp.parseCampaign(rowObject, adtype, rewardtype)
                            if (campaign.type != 4) {
                                otherHouseList.add(campaign)
                            } else {
                                cpsHouseList.add(campaign)
                            }

                            price += campaign.price
                            if (null == unit) {
                                unit = campaign.unit
                            }
                        }
                    }
                }
                if (jsonObject.has("bannerofferwall")) {
                    // Here the variable housemd holds the "bannerofferwall" array; the
                    // "bannercpsda" block below reuses the name the same way.
                    val housemd = jsonObject.optJSONArray("bannerofferwall")
                    if (null != housemd && housemd.length() > 0) {
                        for (i in 0 until housemd.length()) {
                            val rowObject = housemd.getJSONObject(i)
                            if (isNotTarget(rowObject)) {
                                continue
                            }

                            val campaign =
                                cp.parseCampaign(rowObject, adtype, rewardtype)
                            bannerOfferwallList.add(campaign)

                            price += campaign.price
                            if (null == unit) {
                                unit = campaign.unit
                            }
                        }
                    }
                }
                if (jsonObject.has("bannercpsda")) {
                    val housemd = jsonObject.optJSONArray("bannercpsda")
                    if (null != housemd && housemd.length() > 0) {
                        for (i in 0 until housemd.length()) {
                            val rowObject = housemd.getJSONObject(i)
                            if (isNotTarget(rowObject)) {
                                continue
                            }

                            val campaign =
                                cp.parseCampaign(rowObject, adtype, rewardtype)
                            bannerCpsDaList.add(campaign)

                            price += campaign.price
                            if (null == unit) {
                                unit = campaign.unit
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                if (Logger.isDebug) {
                    Log.w("MLog NStationFragment", "getLists", e)
                }
            }

            Logger.debug("NStationFragment", "otherList.size:" + otherList.size + " / cpsList.size:" + cpsList.size)

            // Only tab 0 or tab 1 gets data. If all three lists for the selected tab are empty,
            // setData is skipped and the adapter keeps what it had.
            val type = tabs.selectedTabPosition

            if ((otherList.size > 0 || otherHouseList.size > 0 || bannerOfferwallList.size > 0) && type == 0) {
                campaignAdapter!!.setData(otherList, otherHouseList, bannerOfferwallList, type)
            } else if ((cpsList.size > 0 || cpsHouseList.size > 0 || bannerCpsDaList.size > 0) && type == 1) {
                campaignAdapter!!.setData(cpsList, cpsHouseList, bannerCpsDaList, type)
            }

            // price and unit are set whether or not setData ran.
            campaignAdapter!!.price = price
            campaignAdapter!!.unit = unit ?: ""


            // The popup is the default and is skipped only when another display type is stored.
            val benefitsDisplayType : Int = sp.getInt("PREFER_BENEFITS_DISPLAY_TYPE",
                NStation.TYPE_BENEFITS_DISPLAY_POPUP)
            if (benefitsDisplayType == NStation.TYPE_BENEFITS_DISPLAY_POPUP) {
                val dialogBottomSheet = BottomSheetDialog(
                    requireActivity(),
                    R.style.ShoppingList_BottomSheetDialog
                )
                dialogBottomSheet.setContentView(R.layout.ns_dialog_can_receive_benefits)

                val tv_popup_coins_value =
                    dialogBottomSheet.findViewById<TextView>(R.id.tv_popup_coins_value)!!
                val iv_close = dialogBottomSheet.findViewById<View>(R.id.iv_close)
                iv_close!!.setOnClickListener { v -> dialogBottomSheet.dismiss() }

                dialogBottomSheet.show()
                // The value is formatted with the stored decimal setting and then joined to the
                // unit with one space.
                val value = NStationUtils.getCurrencyString(sp.getInt("PREFER_PRICE_DECIMAL", -1), price)
                val unitStr = String.format(Locale.KOREA, "%s %s", value, unit)
                tv_popup_coins_value.text = unitStr
            }

            // The progress dialog closes only after the lists and popup are set up; the error path
            // closes it earlier.
            dialog!!.dismiss()
        }
    }

    /**
     * Reports a visit. Failures are only logged and success is ignored.
     */
    private fun getVisit() {
        val sharedPreferences = requireContext().getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)
        val apiRequest = ApiRequest(sharedPreferences)

        apiRequest.requestVisit()
        { isSuccess, obj, responseStr ->
            if (!isSuccess) {
                Logger.error("NStationFragment", "getLists error : $obj")
                return@requestVisit
            }
        }
    }

    /**
     * Returns true when a row must be hidden: any "detargetpackage" entry is installed, or
     * "targetpackage" is non-empty and none of its entries is installed. For example,
     * targetpackage ["a","b"] with only "b" installed keeps the row, and an empty targetpackage
     * also keeps it.
     */
    private fun isNotTarget(rowObject: JSONObject): Boolean {
        var email: String
        if (rowObject.has("detargetpackage")) {
            val detargetpackage = rowObject.getJSONArray("detargetpackage")
            for (j in 0 until detargetpackage.length()) {
                // Each entry is cast to String. A non-string entry throws, and the exception
                // reaches the catch in getLists.
                email = detargetpackage[j] as String
                if (NStationUtils.isPackageInstalled(requireContext().packageManager, email)) {
                    Logger.debug(
                        "NStationFragment",
                        "isNotTarget campid : " + rowObject.optInt("campid", -1) + " / detargetpackage" + detargetpackage[j]
                    )
                    return true
                }
            }
        }

        if (rowObject.has("targetpackage")) {
            val targetpackage = rowObject.getJSONArray("targetpackage")
            if (targetpackage.length() < 1) {
                return false
            }

            // The loop checks every entry without stopping; one installed package is enough to
            // keep the row.
            var isExist = false
            for (k in 0 until targetpackage.length()) {
                email = targetpackage[k] as String
                if (NStationUtils.isPackageInstalled(requireContext().packageManager, email)) {
                    isExist = true
                }
            }

            if (!isExist) {
                Logger.debug("NStationFragment", "isNotTarget campid : " + rowObject.optInt("campid", -1) + " / targetpackage" + targetpackage)
                return true
            }
        }

        return false
    }

    /**
     * Jumps without animation and hides the top button until it is shown again.
     */
    private fun scrollToTop(rv_list: RecyclerView) {
        rv_list.scrollToPosition(0)
        ivTop.visibility = View.GONE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.ns_frag_n_station, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Logger.debug("NStationFragment", "onViewCreated")

        // Sets the ad type before the campaign manager loads, the same way onResume does.
        AppState.adType = AdType.OFFERWALL
        // Lazily creates the shared CampaignManager so later screens reuse the same instance.
        if (CampaignManager.instance == null) CampaignManager.instance = CampaignManager()
        cp = CampaignManager.instance!!
        cp.load(requireContext())
        // 리스트 초기화를 위한 브로드캐스트
        val filter = IntentFilter("action_list_change").apply {
            addAction("ACTION_LIST_NOTIFICATION")
        }

        // Because the receiver is not exported, other apps cannot deliver these actions to it.
        ContextCompat.registerReceiver(
          requireContext(),
          broadcastReceiver,
          filter,
          ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // sp must be set before init and the privacy check, both of which read it.
        sp = requireContext().getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)

        // 개인정보처리방침 팝업 적용
        val bo = sp.getBoolean("PREFER_PRIVACY_POPUP", false)
        val bo2 = sp.getBoolean("PREFER_PRIVACY_AGREE", false)


        // The privacy popup is shown when it is enabled but not yet agreed. init is then skipped
        // here, and the dialog gets a listener holding this fragment and the view.
        if (bo && !bo2) {
            val dialog = PrivacyDialog(
              requireContext(),
              PrivacyAgreeListener(
                this@NStationFragment,
                view
              )
            )
            dialog.show()
            return
        }
        init(view)
    }

    /**
     * Reloads the campaign manager and restarts the header pager's auto-scroll by posting its
     * runnable after one slide interval.
     */
    override fun onResume() {
        super.onResume()
        AppState.adType = AdType.OFFERWALL
        cp.load(requireContext())
        if (campaignAdapter != null) {
            val headerHolder = campaignAdapter!!.headerHolder
            if (headerHolder != null && headerHolder.pager != null) {
                headerHolder.pager!!.autoScroll = true
                headerHolder.pager!!.instantHandler
                    .postDelayed(headerHolder.pager!!.instantRunnable, headerHolder.pager!!.instantSlideInterval)
            }
        }
    }

    /**
     * Stops auto-scroll and removes the pending runnable so the pager does not advance while
     * paused.
     */
    override fun onPause() {
        super.onPause()
        if (campaignAdapter != null) {
            val headerHolder = campaignAdapter!!.headerHolder
            if (headerHolder != null && headerHolder.pager != null) {
                headerHolder.pager!!.autoScroll = false
                headerHolder.pager!!.instantHandler
                    .removeCallbacks(headerHolder.pager!!.instantRunnable)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Unregisters the receiver registered in onViewCreated, releases the campaign manager, and
     * closes the progress dialog if it is still showing.
     */
    override fun onDestroy() {
        super.onDestroyView()
        if (broadcastReceiver != null) requireContext().unregisterReceiver(broadcastReceiver)
        cp.release(requireContext())
        super.onDestroy()

        if (dialog != null) {
            if (dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        }
        super.onDestroy()
    }
}
