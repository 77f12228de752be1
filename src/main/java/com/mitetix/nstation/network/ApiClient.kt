package com.mitetix.nstation.network

import android.content.SharedPreferences
import android.os.Build
import com.mitetix.nstation.NStation
import com.mitetix.nstation.common.PlacementType
import com.mitetix.nstation.common.SdkConfig

class ApiClient(sp: SharedPreferences) {

    /**
     * One map serves every request and is never cleared. A key set by an earlier call, such as
     * campid or ctvid, is still sent with later calls.
     */
    @JvmField val params: HashMap<String, Any?> = HashMap()

    @JvmField val mKey: Int
    @JvmField val mcKey: Int

    @JvmField val userId: String?
    val adId: String?
    private val age: Int
    private val gender: Int
    private val cbParam: String?

    @JvmField var callback: ResponseListener? = null

    /**
     * Each request method overwrites requestUrl, httpMethod and callback before execute. Responses
     * go to the listener stored when the request was executed.
     */
    @JvmField var requestUrl: String? = null
    @JvmField var httpMethod: String? = null
    @JvmField val baseUrl: String
    val partnerUrl: String

    private val carouselCount: Int

    init {
        val hostUrl = sp.getString("PREFER_HOST_URL", null)
        val partnerHost = sp.getString("PREFER_HOST_PARTNER_URL", null)
        mKey = sp.getInt("PREFER_MKEY", -1)
        // mcKey is chosen once, from the placement type at construction. Changing
        // SdkConfig.placementType later does not change it.
        if (SdkConfig.placementType == PlacementType.OFFERWALL) {
            mcKey = sp.getInt("PREFER_MCKEY_OFFERWALL", -1)
        } else {
            mcKey = sp.getInt("PREFER_MCKEY_CAROUSEL", -1)
        }
        userId = sp.getString("PREFER_USER_ID", "")
        adId = sp.getString("PREFER_ADID", "")
        age = sp.getInt("PREFER_AGE", -1)
        gender = sp.getInt("PREFER_GENDER", NStation.TYPE_GENDER_UNKNOWN)
        val inspection = sp.getBoolean("PREFER_INSPECTION", false)
        cbParam = sp.getString("PREFER_CB_PARAM", null)

        // If no count is stored, 5 is used.
        carouselCount = sp.getInt("PREFER_Number_Carousel_Campaign", 5)

        // sdkver, and campinspect when inspection is on, are set only here. They therefore go out
        // with every request from this instance.
        params["sdkver"] = "1.7.5-SNAPSHOT"
        if (inspection) {
            params["campinspect"] = 1
        }

        // The default hosts below are used only when no host URL is stored.
        if (hostUrl != null) {
            baseUrl = hostUrl
            partnerUrl = partnerHost.toString()
        } else {
            baseUrl = "https://api.adservice.example/v2"
            partnerUrl = "https://partner.adservice.example/api"
        }
    }

    /**
     * 캠페인 회수 요청
     * @param carrier 네트워크 사업자 코드
     * @param callback 응답값 콜백 리스너
     */
    fun requestCampaigns(carrier: String?, callback: ResponseListener?) {
        requestUrl = "$baseUrl/req"
        httpMethod = "GET"
        this.callback = callback
        // Set params
        params["mkey"] = mKey
        params["mckey"] = mcKey
        params["userid"] = userId
        params["adid"] = adId
        // -1 marks an unknown age, and the key is then left out. Because the map is shared, a
        // value set earlier would stay in it anyway.
        if (age != -1) {
            params["age"] = age
        }
        params["gender"] = gender
        params["carrier"] = carrier
        // 캐러셀은 최대 5개까지 요청
        if (SdkConfig.placementType == PlacementType.CAROUSEL) {
            // The count is capped at 5. For example, a stored 8 sends count=5, while 3 sends 3.
            // Values of 5 or less, including 0 or negative ones, are sent unchanged.
            var requestCount = carouselCount
            if (requestCount > 5) {
                requestCount = 5
            }
            params["count"] = requestCount
        }
        // Send request
        execute()
    }

    /**
     * 캠페인 참여 요청
     * @param campaignId 캠페인 아이디
     * @param ctvId 참여할 캠페인에서의 광고소재 아이디
     * @param accId 계정 아이디
     * @param carrier 네트워크 사업자 코드
     * @param callback 응답값 콜백 리스너
     */
    fun joinCampaign(campaignId: Int, ctvId: Int?, accId: String?, carrier: String?, callback: ResponseListener?) {
        requestUrl = "$baseUrl/join"
        httpMethod = "GET"
        this.callback = callback
        // Set params
        params["mkey"] = mKey
        params["mckey"] = mcKey
        params["campid"] = campaignId
        params["userid"] = userId
        params["adid"] = adId
        params["ctvid"] = ctvId
        params["os"] = "android"
        params["accid"] = accId
        params["devbrand"] = Build.MANUFACTURER
        params["devmodel"] = Build.MODEL
        params["osver"] = Build.VERSION.RELEASE
        params["carrier"] = carrier
        params["gender"] = gender
        if (age != -1) {
            params["age"] = age
        }
        if (cbParam != null) {
            params["cbparam"] = cbParam
        }
        // Send request
        execute()
    }

    /**
     * 캠페인 상태값 요청
     * @param campaignId 캠페인 아이디
     * @param callback 응답값 콜백 리스너
     */
    fun requestState(campaignId: Int, callback: ResponseListener) {
        requestUrl = "$baseUrl/state"
        httpMethod = "GET"
        this.callback = callback
        // Set params
        params["mkey"] = mKey
        params["mckey"] = mcKey
        params["userid"] = userId
        params["campid"] = campaignId
        // Send request
        execute()
    }

    /**
     * 캠페인 방문 이력 요청
     * @param callback 응답값 콜백 리스너
     */
    fun requestVisit(callback: ResponseListener?) {
        requestUrl = "$baseUrl/visit"
        httpMethod = "GET"
        this.callback = callback
        // Set params
        params["mkey"] = mKey
        params["mckey"] = mcKey
        params["userid"] = userId
        params["adid"] = adId
        // Send request
        execute()
    }

    /**
     * 캠페인 노출 이력 요청
     * @param campaignId 캠페인 아이디
     * @param ctvId 노출한 캠페인의 광고소재 아이디
     * @param callback 응답값 콜백 리스너
     */
    fun requestImpression(campaignId: Int, ctvId: Int, callback: ResponseListener?) {
        requestUrl = "$baseUrl/imp"
        httpMethod = "GET"
        this.callback = callback
        // Set params
        params["mkey"] = mKey
        params["mckey"] = mcKey
        params["campid"] = campaignId
        params["userid"] = userId
        params["adid"] = adId
        params["ctvid"] = ctvId
        // Send request
        execute()
    }

    /**
     * 응답값 가져오기 및 콜백 함수 발동을 위한 함수 호출
     */
    fun execute() {
        // The task starts its background thread as soon as it is constructed. No reference to it
        // is kept; it reads its own copy of the parameters, so the next request can change them.
        AsyncHttpTask(requestUrl, HashMap(params), httpMethod, RequestCallback(this))
    }
}
