/*
 * Reports a finished install to the server when the campaign's own app is installed. It listens
 * for package-added broadcasts, compares the added package with the campaign's package and, on a
 * match, sends a one-way GET to "/inst" that carries the ad, user and campaign keys.
 */
package com.mitetix.nstation.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.mitetix.nstation.model.Campaign2
import com.mitetix.nstation.network.ApiClient

class CampaignReceiver(
    private val campaign: Campaign2,
    private val presenter: CampaignPresenter,
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        // The `!!` throws if the broadcast carries no data URI; for "package:com.foo" the
        // scheme-specific part is "com.foo".
        val uri = intent.data!!
        val packageName = uri.schemeSpecificPart

        // 패키지가 추가된 경우에만 콜백 행위를 실행
        if (intent.action == Intent.ACTION_PACKAGE_ADDED) {
            // 자신의 앱인 경우에만 콜백.
            if (packageName == this.campaign.campaignPackage) {
                // The client takes its base URL and stored keys from the presenter's preferences.
                val apiClient = ApiClient(this.presenter.preferences)
                // 설치 완료 보고 요청 (응답 처리 없음)
                apiClient.requestUrl = apiClient.baseUrl + "/inst"
                apiClient.httpMethod = "GET"
                // A null callback means any reply or failure from this report is ignored.
                apiClient.callback = null
                apiClient.params["mkey"] = apiClient.mKey
                apiClient.params["mckey"] = apiClient.mcKey
                apiClient.params["campid"] = campaign.campId
                apiClient.params["userid"] = apiClient.userId
                apiClient.params["adid"] = apiClient.adId
                apiClient.params["os"] = "android"
                apiClient.execute()
            }
        }
    }
}
