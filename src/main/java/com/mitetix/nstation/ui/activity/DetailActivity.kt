/*
 * Shows one campaign's details and manages its join button, which changes through several stages.
 * The campaign arrives as a parcelable intent extra; the screen fills its image, name, reward text
 * and notices from it and from the "NStationSDK" preferences. It then sends a GET "/view" request,
 * and the reply binds the join click to the shared CampaignPresenter. The presenter reports back
 * through actionCallback, which switches the button to a participation check, and through
 * campaignRow, which switches it to point accumulation. A broadcast receiver, the onNewIntent
 * extra and the close button all let outside code finish this screen.
 */
package com.mitetix.nstation.ui.activity

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.bumptech.glide.Glide
import com.mitetix.nstation.R
import com.mitetix.nstation.common.ActionCallback
import com.mitetix.nstation.common.CampaignPresenter
import com.mitetix.nstation.common.CampaignRowHolder
import com.mitetix.nstation.common.Logger
import com.mitetix.nstation.common.NStationUtils
import com.mitetix.nstation.model.Campaign2
import com.mitetix.nstation.network.ApiClient
import com.mitetix.nstation.network.ResponseListener
import java.util.Locale

class DetailActivity : AppCompatActivity() {
    private lateinit var prefs: SharedPreferences
    /**
     * Set once in onCreate from the intent extra and read by every later handler; the code reads
     * ctvs[0] as if at least one creative exists.
     */
    private lateinit var campaign: Campaign2
    /**
     * Lazily created process-wide instance shared with other SDK screens, so callbacks assigned to
     * it stay in place after this screen closes.
     */
    private lateinit var campController: CampaignPresenter
    private lateinit var joinButton: TextView

    /**
     * Listens for "action_detail_finish" from onCreate until onDestroy, where it is unregistered.
     */
    private val finishReceiver = FinishReceiver(this)

    fun onBackClick(v: View) {
        finish()
    }

    fun onCloseClick(v: View) {
        // Closes all SDK activities, not only this one, unlike onBackClick.
        NStationUtils.finishSdkActivities(this)
    }

    /** 참여확인 버튼으로 바꾸고 리스트 갱신을 알림 */
    private val actionCallback = ActionCallback {
        // Runs when the presenter reports participation: the button now re-opens the launch
        // dialog, and the broadcast tells any list screen to refresh.
        showParticipationCheck()
        val actionIntent = Intent()
        actionIntent.action = "ACTION_LIST_NOTIFICATION"
        sendBroadcast(actionIntent)
    }

    /**
     * Only nstKey is used; the campaign id is ignored here and the button switches to point
     * accumulation for that key.
     */
    private val campaignRow = CampaignRowHolder { _, nstKey ->
        showAccumulate(nstKey)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)

        val content = window.decorView.findViewById<View>(android.R.id.content)
        // Pads the root content by the system bar insets so the layout is not drawn under the
        // status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
            applySystemBarPadding(v, insets)
        }
        ViewCompat.requestApplyInsets(content)

        // The same preferences are passed to ApiClient in requestCampView.
        prefs = getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)

        // Defaults to true, so the footer shows unless the preference explicitly hides it.
        val isPreferFooterVisible =
            prefs.getBoolean("PREFER_FOOTER_VISIBILITY", true) // 공통영역 하단 카피 숨김처리
        // 전달된 상세 캠페인 데이터
        campaign = IntentCompat.getParcelableExtra(
            intent,
            "INTENT_CAMP_PARCELABLE",
            Campaign2::class.java
        )!!

        // Creates the shared presenter only on first use; later screens reuse it.
        if (CampaignPresenter.instance == null) CampaignPresenter.instance = CampaignPresenter()
        campController = CampaignPresenter.instance!!

        // Called again in onResume so the presenter is re-initialized with this activity after
        // returning from another screen.
        campController.initialize(this)
        Logger.logDebug("DetailActivity", "CampParcelable data : $campaign")

        // region 상단 유틸성 영역 초기 셋팅
        val tv_ns_title = findViewById<TextView>(R.id.tv_ns_title)
        tv_ns_title.setText(R.string.nstation_title)
        //  backBtn & closeBtn
        findViewById<View>(R.id.iv_back).setOnClickListener { v ->
            onBackClick(v)
        }
        val titleCloseBtn = findViewById<View>(R.id.title_close)
        titleCloseBtn.setOnClickListener { v ->
            onCloseClick(v)
        }

        // endregion

        // region 캠페인 영역 초기 셋팅
        val iv_detail = findViewById<ImageView>(R.id.iv_detail)
        val iv_icon = findViewById<ImageView>(R.id.iv_icon)
        val tv_name = findViewById<TextView>(R.id.tv_name)
        val tv_sub_name = findViewById<TextView>(R.id.tv_sub_name)
        // 하단 Footer 표시 처리
        val footerLayout = findViewById<View>(R.id.i_footer)
        footerLayout.visibility = if (isPreferFooterVisible) View.VISIBLE else View.GONE
        // 상세화면에서 앱아이콘 안보이게 처리
        iv_icon.visibility = View.GONE
        // Target Image
        if (campaign.ctvs!![0].viewUrl!!.length > 0) {
            Glide.with(this).load(campaign.ctvs!![0].viewUrl).into(iv_detail)
        } else if (campaign.ctvs!![0].nativeUrl!!.length > 0) {
            Glide.with(this).load(campaign.ctvs!![0].nativeUrl).into(iv_detail)
        } else {
            iv_detail.visibility = View.GONE
            iv_icon.visibility = View.VISIBLE
            Glide.with(this).load(campaign.ctvs!![0].iconUrl).into(iv_icon)
        }
        tv_name.text = HtmlCompat.fromHtml(
            campaign.name!!,
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        // 참여버튼 및 리워드 문구 셋팅
        joinButton = findViewById(R.id.tv_join)
        // Builds the reward amount as HTML; formatNumber gets the decimal preference, or -1 when
        // it is unset, followed by the campaign's price mark.
        val desc = ("<font color=\"" + ContextCompat.getColor(this@DetailActivity, R.color.nstationColorPrimary)
                + "\"> <big> <b>"
                + NStationUtils.formatNumber(
            prefs.getInt(
                "PREFER_PRICE_DECIMAL",
                -1
            ), campaign.rewardPrice
        )
                + campaign.priceMark
                + "<b> <big> </font>")
        // The reward description comes first and the styled amount after it, both parsed as one
        // HTML string.
        tv_sub_name.text = HtmlCompat.fromHtml(
            String.format(Locale.KOREA, "%s%s", campaign.rewardDesc, desc),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        joinButton.text = campaign.cta
        val tv_howParticipate = findViewById<TextView>(R.id.tv_how_participate)
        tv_howParticipate.text = HtmlCompat.fromHtml(
            campaign.joinDesc!!,
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        // Expects the notice text to have been saved earlier; the !! below throws if the key is
        // absent.
        val joinDescContent = prefs.getString("PREFER_NOTICE_CONTENTS", null)
        val tv_join_desc = findViewById<TextView>(R.id.tv_join_desc)
        tv_join_desc.text = HtmlCompat.fromHtml(
            joinDescContent!!,
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )

        // region 캠페인 응답구조 및 상태정보에 맞게 버튼 셋팅
        requestCampView()

        // Paired with unregisterReceiver in onDestroy.
        ContextCompat.registerReceiver(
            this,
            finishReceiver,
            IntentFilter("action_detail_finish"),
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    override fun onResume() {
        super.onResume()
        campController.initialize(this)
        // Marks this screen as live in the shared flag map; onDestroy sets it back to false.
        NStationUtils.activityFlags[DetailActivity::class.java.name] = true
    }

    override fun onDestroy() {
        unregisterReceiver(finishReceiver)
        campController.unregisterInstallReceiver(this)
        NStationUtils.activityFlags[DetailActivity::class.java.name] = false
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            // A relaunch carrying finish_sdk_activities=true closes this instance instead of
            // showing new content.
            val finishSdkActivities = it.getBooleanExtra("finish_sdk_activities", false)
            if (finishSdkActivities) finish()
        }
    }

    private fun applySystemBarPadding(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        view.setPadding(
            systemBars.left,
            systemBars.top,
            systemBars.right,
            systemBars.bottom
        )
        // Returns the insets unconsumed so child views can still read them.
        return insets
    }

    // region 클릭 이벤트
    // 분류 : 캠페인 영역 클릭
    //  2.1. [하단] 캠페인 버튼 (참여 & 참여확인 버튼)
    private fun showParticipationCheck() {
        // Replaces the earlier join handler, so tapping again calls showLaunchDialog for the same
        // campaign.
        joinButton.setText(R.string.ns_participation_check) // 1. 텍스트 변경
        // Replaces the earlier join handler, so no further join request is sent from this button.
        joinButton.setOnClickListener { v ->
            campController.showLaunchDialog(campaign, this@DetailActivity)
        }
    }

    // endregion

    // region 기능 로직 영역
    //  A. 캠페인 참여
    private fun requestCampView() {
        val apiClient = ApiClient(prefs)
        val campId = campaign.campId
        val ctvId = campaign.ctvs!![0].ctvId
        // The error is only logged, and the body runs on both success and failure.
        val listener = ResponseListener { success: Boolean, responseCode: Any?, responseString: String ->
            if (!success) {
                Logger.logError("DetailActivity", "getView error")
            }
            try {
                // The join click is bound only when convFlag is 0; otherwise the button keeps no
                // handler from here.
                if (campaign.convFlag == 0) {
                    joinButton.setOnClickListener { view ->
                        campController.actionCallback = actionCallback
                        campController.campaignRow = campaignRow
                        campController.onJoinClick(campaign)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Sends a GET to baseUrl + "/view" with the stored keys, the user id, the campaign id and
        // the first creative's id.
        apiClient.requestUrl = apiClient.baseUrl + "/view"
        apiClient.httpMethod = "GET"
        apiClient.callback = listener
        apiClient.params["mkey"] = apiClient.mKey
        apiClient.params["mckey"] = apiClient.mcKey
        apiClient.params["userid"] = apiClient.userId
        apiClient.params["campid"] = campId
        apiClient.params["ctvid"] = ctvId
        apiClient.execute()
    }

    //  B-1. 포인트 적립 버튼
    private fun showAccumulate(nstKey: String) {
        // Replaces the current click handler; each tap asks for the reward again with the same
        // nstKey.
        joinButton.setText(R.string.ns_accumulate)
        joinButton.setOnClickListener { v -> onAccumulate(nstKey) }
    }

    //  B-2. 포인트 적립
    private fun onAccumulate(nstKey: String) {
        // Passes only the campaign id and key; the presenter does the reward request.
        campController.requestReward(campaign.campId, nstKey)
    }

    // endregion
}
