/*
 * Shows the offerwall campaign list. onViewCreated marks the placement as offerwall, readies the
 * shared CampaignPresenter and registers a list-change receiver. It then either shows the privacy
 * dialog or calls init directly. init wires the header inquiry button, the tabs, the RecyclerView
 * with its CampaignListAdapter and the top button, then waits for the ad id before getLists
 * requests campaigns. getLists sorts the response rows into six lists, dropping rows through
 * isNotTarget, and hands one group plus the summed reward total to the adapter. onResume and
 * onPause restart and stop banner rolling, and onDestroy releases the receivers and the loading
 * dialog.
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

import com.google.android.material.tabs.TabLayout
import com.mitetix.nstation.R
import com.mitetix.nstation.common.CampaignPresenter
import com.mitetix.nstation.common.Logger
import com.mitetix.nstation.common.NStationUtils
import com.mitetix.nstation.common.PlacementType
import com.mitetix.nstation.common.SdkConfig
import com.mitetix.nstation.model.Campaign
import com.mitetix.nstation.network.ApiClient
import com.mitetix.nstation.ui.activity.WebViewActivity
import com.mitetix.nstation.ui.adapter.CampaignListAdapter
import com.mitetix.nstation.ui.dialog.PrivacyDialog

import org.json.JSONObject

class NStationFragment : Fragment() {
    /**
     * Each successful getLists response replaces all six lists. camp rows go to otherList, or to
     * cpsList when bmId is 4. housemd rows are split the same way into the two house lists.
     * bannerofferwall and bannercpsda rows fill the two banner lists without any split.
     */
    internal var otherList = ArrayList<Campaign>()
    internal var cpsList = ArrayList<Campaign>()
    internal var otherHouseList = ArrayList<Campaign>()
    internal var cpsHouseList = ArrayList<Campaign>()
    internal var bannerOfferwallList = ArrayList<Campaign>()
    internal var bannerCpsDaList = ArrayList<Campaign>()
    private lateinit var tabs: TabLayout
    /**
     * Stays null until init runs. The success branch of getLists uses it with !!, so getLists must
     * only run after init.
     */
    internal var campaignAdapter: CampaignListAdapter? = null
    internal lateinit var ivTop: ImageView
    private lateinit var llErrorRefresh: LinearLayout
    private lateinit var tvErrorCode: TextView
    private lateinit var tvRewardButton: TextView
    private lateinit var tv_ns_title_sub: TextView
    /**
     * Belongs to the host activity's layout, not this fragment's view, and is assigned only when
     * that layout has tv_ns_title.
     */
    private lateinit var ivRequest: TextView
    /**
     * getLists replaces this loading dialog on each call, and onDestroy dismisses whichever one is
     * still showing.
     */
    private var dialog: Dialog? = null
    private lateinit var cp: CampaignPresenter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // inflate and return the layout
        return inflater.inflate(R.layout.frag_n_station, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Logger.logDebug("NStationFragment", "onViewCreated")

        // 혜택 리스트 (오퍼월) 구분
        SdkConfig.placementType = PlacementType.OFFERWALL

        // 캠페인 프레젠터 초기화
        if (CampaignPresenter.instance == null) CampaignPresenter.instance = CampaignPresenter()
        // The presenter is a process-wide singleton created on the first view. Later fragments
        // reuse it, and onResume initializes it again.
        cp = CampaignPresenter.instance!!
        cp.initialize(requireContext())

        // 캠페인 변경시 브로드캐스트 리시버 등록
        val intentFilter = IntentFilter("action_list_change")
        intentFilter.addAction("ACTION_LIST_NOTIFICATION")
        // Registered on the host context for two actions and not exported, so other apps cannot
        // deliver them. onDestroy unregisters the same receiver object, so the two calls must stay
        // paired per fragment instance.
        ContextCompat.registerReceiver(requireContext(), broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // 쉐어드
        sp = requireContext().getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)
        // sp must be assigned before init, because init and getLists read it. The dialog appears
        // only when the popup flag is set and no agreement is stored. For example, popup true and
        // agree false shows the dialog, and any other pair calls init at once.
        val isPrivacyPopup = sp.getBoolean("PREFER_PRIVACY_POPUP", false)
        val isPrivacyAgree = sp.getBoolean("PREFER_PRIVACY_AGREE", false)

        if (isPrivacyPopup && !isPrivacyAgree) {
            // 팝업 완료 이후 콜백 사용
            PrivacyDialog(requireContext(), PrivacyAgreeListener(this, view)).show()
        } else {
            // When the dialog is shown instead, init is not called here; the fragment and view are
            // handed to PrivacyAgreeListener.
            init(view)
        }
    }


    internal fun init(view: View) {
        // 헤더 문의하기 버튼
        if (activity?.findViewById<TextView>(R.id.tv_ns_title) != null) {
            // These lookups run only inside this branch, so in hosts without tv_ns_title,
            // ivRequest and tv_ns_title_sub stay uninitialized and must not be read elsewhere.
            ivRequest = requireActivity().findViewById(R.id.iv_inquiry)
            ivRequest.visibility = View.VISIBLE
            ivRequest.setOnClickListener {
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("title", getString(R.string.ns_use_request))
                // The inquiry page is the campaign base URI from NStationUtils with
                // "reward-inquiry.html" appended. It is passed to WebViewActivity as "lurl"
                // together with a title.
                val uri = NStationUtils.buildCampaignUri(requireContext()).appendPath("reward-inquiry.html").build()
                Logger.logDebug("Util", uri.toString())
                intent.putExtra("lurl", uri.toString())
                requireContext().startActivity(intent)
            }

            tv_ns_title_sub = requireActivity().findViewById(R.id.tv_ns_title_sub) // 서브타이틀 노출X
            tv_ns_title_sub.visibility = View.GONE
        }

        // UI 초기화
        tabs = view.findViewById(R.id.tabs)
        val vLine: View = view.findViewById(R.id.v_line)
        val rvList: RecyclerView = view.findViewById(R.id.rv_list)
        rvList.layoutManager = LinearLayoutManager(context)
        llErrorRefresh = view.findViewById(R.id.ll_error_refresh)
        tvErrorCode = view.findViewById(R.id.tv_error_code)
        tvRewardButton = view.findViewById(R.id.tv_reward_button)

        // 캠페인 리스트 어댑터
        campaignAdapter = CampaignListAdapter(requireContext(), cp)

        // A missing preference counts as true, so tabs show by default. When the preference is
        // false, no tab listener is attached, and getLists chooses the group only from
        // selectedTabPosition and which lists have rows.
        if (sp.getBoolean("PREFER_PURCHASE_BENEFITS_VISIBILITY", true)) {
            vLine.visibility = View.VISIBLE
            tabs.visibility = View.VISIBLE
            tabs.addOnTabSelectedListener(CampaignTabListener(this))
        } else {
            vLine.visibility = View.GONE
            tabs.visibility = View.GONE
        }

        // 리스트 어댑터 등록
        rvList.adapter = campaignAdapter

        // 탑 버튼
        ivTop = view.findViewById(R.id.iv_top)
        // Scrolls to the first row and hides the button; nothing here shows it again.
        ivTop.setOnClickListener {
            rvList.scrollToPosition(0)
            ivTop.visibility = View.GONE
        }

        // 스크롤 리스너 (탑버튼 컨트롤)
        rvList.addOnScrollListener(ScrollTopListener(this))

        // 캠페인 리스트 리퀘스트
        NStationUtils.fetchAdId(context) {
            // The campaign request waits for the ad id lookup to finish, but the visit call below
            // is made right away, without waiting.
            getLists()
        }

        // API : 유저 비짓 기록
        getVisit()
    }

    internal fun getLists() {
        // Returns when the fragment has no context, so a late call after detaching shows no dialog
        // and sends no request.
        if (context == null) return
        // 로딩 다이얼로그
        dialog = Dialog(requireContext())
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.setContentView(ProgressBar(context))
        dialog!!.setCanceledOnTouchOutside(false)
        // Outside taps cannot cancel the dialog, but any other cancel, such as the back key,
        // finishes the whole host activity.
        dialog!!.setOnCancelListener { _ ->
            requireActivity().finish()
        }
        dialog!!.show()

        // 서비스 콜(캠페인 리스트 호출)
        val preferences = requireContext().getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)
        val apiClient = ApiClient(preferences)

        val telephonyManager = context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The SIM operator name is sent with the campaign request.
        val operator = telephonyManager.simOperatorName
        Logger.logDebug("getSimOperatorName operator:", operator)
        apiClient.requestCampaigns(operator) { isSuccess, responseObject, _ ->
            if (!isSuccess) {
                Logger.logError("NStationFragment", "getLists error : $responseObject")

                // 예외 처리(에러코드 및 UI 초기화)
                dialog!!.dismiss()
                llErrorRefresh.visibility = View.VISIBLE
                // Retry calls getLists again, which builds and shows a new loading dialog each
                // time.
                tvRewardButton.setOnClickListener {
                    if (campaignAdapter != null) getLists()
                }
                // When the response text contains "Exception:", only the part before the first
                // colon is shown. For example, "java.net.SocketTimeoutException: timeout" becomes
                // "java.net.SocketTimeoutException". Otherwise the text is shown after an "Error
                // Code : " prefix.
                val str = if (responseObject.toString().contains("Exception:")) responseObject.toString().split(":").toTypedArray()[0] else "Error Code : " + responseObject
                tvErrorCode.text = str
            } else {
                llErrorRefresh.visibility = View.GONE
                // The total adds rewardPrice from every accepted row in all four arrays, not only
                // the group later shown. priceMark takes the mark of the first accepted row.
                var benefitsTotal = 0.0
                var priceMark: String? = null
                // The lists are replaced, not cleared, so list objects handed to the adapter
                // earlier are not emptied here.
                otherList = ArrayList()
                cpsList = ArrayList()
                otherHouseList = ArrayList()
                cpsHouseList = ArrayList()
                bannerOfferwallList = ArrayList()
                bannerCpsDaList = ArrayList()

                // 캠페인 데이터 가공
                try {
                    val responseJson = responseObject as JSONObject
                    // 캠페인 결과값
                    val jsonArray = responseJson.optJSONArray("camp")
                    // 일반 광고 타입
                    val adType = responseJson.optInt("adtype", -1)
                    // 리워드 타입
                    val rewardType = responseJson.optInt("rewardtype", -1)
                    // Missing keys fall back to -1 and to the text "null", and those values are
                    // still written to the preferences.
                    val priceDecimal = responseJson.optInt("pricedecimal", -1)
                    val noticeContents = responseJson.optString("noticecontents", "null")

                    // Both puts share one editor, and each is followed by its own apply.
                    val editor = sp.edit()
                    editor.putInt("PREFER_PRICE_DECIMAL", priceDecimal).apply()
                    editor.putString("PREFER_NOTICE_CONTENTS", noticeContents).apply()


                    // 일반 캠페인 (타입 4 는 CPS)
                    if (jsonArray != null && jsonArray.length() > 0) {
                        var i = 0
                        val l = jsonArray.length()
                        // Rows that isNotTarget rejects add nothing to any list or to the total.
                        // For example, camp rows with bmId 1, 4 and 2 and rewards 100, 50 and 30
                        // give otherList two rows and cpsList one, and the total becomes 180.
                        while (i < l) {
                            val jsonObj = jsonArray.getJSONObject(i)
                            if (!isNotTarget(jsonObj)) {
                                val campaign = CampaignPresenter.parseCampaignRow(jsonObj, adType, rewardType)
                                if (campaign.bmId != 4) otherList.add(campaign) else cpsList.add(campaign)
                                benefitsTotal = benefitsTotal + campaign.rewardPrice
                                if (priceMark == null) priceMark = campaign.priceMark
                            }
                            i++
                        }
                    }
                    // 하우스 캠페인
                    if (responseJson.has("housemd")) {
                        // House rows follow the same filter, bmId split and totalling as camp
                        // rows.
                        val houseArray = responseJson.optJSONArray("housemd")
                        if (houseArray != null && houseArray.length() > 0) {
                            var i = 0
                            val l = houseArray.length()
                            while (i < l) {
                                val jsonObj = houseArray.getJSONObject(i)
                                if (!isNotTarget(jsonObj)) {
                                    val campaign = CampaignPresenter.parseCampaignRow(jsonObj, adType, rewardType)
                                    if (campaign.bmId != 4) otherHouseList.add(campaign) else cpsHouseList.add(campaign)
                                    benefitsTotal = benefitsTotal + campaign.rewardPrice
                                    if (priceMark == null) priceMark = campaign.priceMark
                                }
                                i++
                            }
                        }
                    }

                    // 오퍼월 배너
                    if (responseJson.has("bannerofferwall")) {
                        // Banner rows are filtered and totalled but never split by bmId.
                        val bannerArray = responseJson.optJSONArray("bannerofferwall")
                        if (bannerArray != null && bannerArray.length() > 0) {
                            var i = 0
                            val l = bannerArray.length()
                            while (i < l) {
                                val jsonObj = bannerArray.getJSONObject(i)
                                if (!isNotTarget(jsonObj)) {
                                    val campaign = CampaignPresenter.parseCampaignRow(jsonObj, adType, rewardType)
                                    bannerOfferwallList.add(campaign)
                                    benefitsTotal = benefitsTotal + campaign.rewardPrice
                                    if (priceMark == null) priceMark = campaign.priceMark
                                }
                                i++
                            }
                        }
                    }

                    // CPS 배너
                    if (responseJson.has("bannercpsda")) {
                        // CPS banner rows are handled like offerwall banner rows and feed
                        // bannerCpsDaList.
                        val cpsDataArray = responseJson.optJSONArray("bannercpsda")
                        if (cpsDataArray != null && cpsDataArray.length() > 0) {
                            var i = 0
                            val l =cpsDataArray.length()
                            while (i < l) {
                                val jsonObj = cpsDataArray.getJSONObject(i)
                                if (!isNotTarget(jsonObj)) {
                                    val campaign = CampaignPresenter.parseCampaignRow(jsonObj, adType, rewardType)
                                    bannerCpsDaList.add(campaign)
                                    benefitsTotal = benefitsTotal + campaign.rewardPrice
                                    if (priceMark == null) priceMark = campaign.priceMark
                                }
                                i++
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A bad row stops parsing at that point, and the rows added before it stay in
                    // the lists. The code below still fills the adapter and dismisses the dialog.
                    // The warning is logged only when debug logging is on.
                    if (Logger.debugEnabled) Log.w("MLog NStationFragment", "getLists", e)
                }

                Logger.logDebug("NStationFragment", "otherList.size:" + otherList.size + " / cpsList.size:" + cpsList.size)

                // 일반 or CPS 순서 결정, 리스트 적용
                if (tabs.selectedTabPosition == 0 && (otherList.size > 0 || otherHouseList.size > 0 || bannerOfferwallList.size > 0)) {
                    campaignAdapter!!.setData(otherList, otherHouseList, bannerOfferwallList, tabs.selectedTabPosition)
                } else if (cpsList.size > 0 || cpsHouseList.size > 0 || bannerCpsDaList.size > 0) {
                    campaignAdapter!!.setData(cpsList, cpsHouseList, bannerCpsDaList, tabs.selectedTabPosition)
                }
                val adapter = campaignAdapter!!
                // 노출할 캠페인이 없으면 가격 표시값이 없음
                if (priceMark != null) {
                    adapter.benefitsTotal = benefitsTotal
                    adapter.benefitsUnit = priceMark
                }
                // The dialog is dismissed here only on the success path; the failure path
                // dismisses it earlier.
                dialog!!.dismiss()
            }
        }
    }


    /**
     * Records a user visit. The call does not wait for anything, and a failure is only logged.
     */
    private fun getVisit() {
        val preferences = requireContext().getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)
        val apiClient = ApiClient(preferences)

        apiClient.requestVisit { isSuccess, responseObject, _ ->
            if (!isSuccess) Logger.logError("NStationFragment", "getLists error : $responseObject")
        }
    }


    /**
     * Returns true when the row should be dropped. detargetpackage is checked first: any installed
     * package drops the row. An empty targetpackage then passes, and a non-empty one needs at
     * least one installed package. For example, with detarget [a] and target [b, c], an installed
     * a drops the row, an installed c keeps it, and neither installed drops it. A non-string
     * element or a non-array value throws, and getLists catches that.
     */
    private fun isNotTarget(rowObject: JSONObject): Boolean {
        if (rowObject.has("detargetpackage")) {
            val arr = rowObject.getJSONArray("detargetpackage")

            // detargetPackage 중에 설치된 앱 패키지가 있다면 거부
            var i = 0
            val l = arr.length()
            while (i < l) {
                if (NStationUtils.isPackageInstalled(requireContext().packageManager, arr.get(i) as String)) {
                    Logger.logDebug("NStationFragment", "isNotTarget campid : " + rowObject.optInt("campid", -1) + " / detargetpackage" + arr.get(i))
                    return true
                }
                i++
            }
        }

        if (rowObject.has("targetpackage")) {
            val arr = rowObject.getJSONArray("targetpackage")

            // targetPackage 배열이 비어있다면 통과
            if (arr.length() < 1) return false
            var isTarget = false

            // targetPackage 중에 설치된 앱 패키지가 있다면 통과
            var i = 0
            val l = arr.length()
            while (i < l) {
                if (NStationUtils.isPackageInstalled(requireContext().packageManager, arr.get(i) as String)) {
                    isTarget = true
                }
                i++
            }

            // targetPackage 중 설치된 앱 패키지가 하나도 없다면 거부
            if (!isTarget) {
                Logger.logDebug("NStationFragment", "isNotTarget campid : " + rowObject.optInt("campid", -1) + " / targetpackage" + arr)
                return true
            }
        }

        return false
    }

    override fun onResume() {
        super.onResume()
        // The placement is set back to OFFERWALL and the presenter initialized again on each
        // resume.
        SdkConfig.placementType = PlacementType.OFFERWALL
        cp.initialize(requireContext())
        val headerViewHolder = campaignAdapter?.headerHolder
        val lvpBanner = headerViewHolder?.lvpBanner
        // 배너 롤링 재개
        if (lvpBanner != null) {
            lvpBanner.autoScroll = true
            // Rolling restarts by posting the runnable after scrollInterval milliseconds. onPause
            // removes it, so this and onPause must stay paired.
            lvpBanner.autoScrollHandler.postDelayed(lvpBanner.autoScrollRunnable, lvpBanner.scrollInterval.toLong())
        }
    }

    override fun onPause() {
        super.onPause()
        val headerViewHolder = campaignAdapter?.headerHolder
        val lvpBanner = headerViewHolder?.lvpBanner
        // 배너 롤링 정지
        if (lvpBanner != null) {
            lvpBanner.autoScroll = false
            // Clearing the flag and removing the pending runnable together stops the rolling while
            // the fragment is paused.
            lvpBanner.autoScrollHandler.removeCallbacks(lvpBanner.autoScrollRunnable)
        }
    }

    override fun onDestroyView() {
        // Only calls the superclass; views are not released here.
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The unregister calls below use requireContext, so they need the fragment still attached.
        // They release the receiver registered in onViewCreated and the presenter's install
        // receiver.
        super.onDestroyView()

        // 브로드캐스트 리시버 해제
        if (broadcastReceiver != null) requireContext().unregisterReceiver(broadcastReceiver)

        // 설치 브로드캐스트 리시버 해제
        cp.unregisterInstallReceiver(requireContext())

        super.onDestroy()
        // Dismisses the loading dialog if getLists left it showing.
        if (dialog != null && dialog!!.isShowing) dialog!!.dismiss()

        super.onDestroy()
    }


    /**
     * Created when the fragment is constructed and given the fragment itself. It is registered in
     * onViewCreated and unregistered in onDestroy.
     */
    private var broadcastReceiver: BroadcastReceiver = NStationReceiver(this)
    /**
     * Assigned in onViewCreated from the private "NStationSDK" preferences before init or getLists
     * read it.
     */
    lateinit var sp: SharedPreferences
}
