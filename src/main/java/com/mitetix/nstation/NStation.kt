package com.mitetix.nstation

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.text.TextUtils
import com.mitetix.nstation.common.Logger
import com.mitetix.nstation.common.NStationUtils
import com.mitetix.nstation.common.SentryReporter
import com.mitetix.nstation.network.ApiClient
import com.mitetix.nstation.network.ResponseListener
import com.mitetix.nstation.ui.activity.NStationActivity
import com.mitetix.nstation.ui.activity.WebViewActivity
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * Every setter below writes through disSetEditor, which exists only after init passes its checks;
 * a setter called earlier stores nothing.
 */
object NStation {
    /**
     * These are plain Ints; setListType and the other setters store any value without checking it
     * against them.
     */
    @JvmField
    val TYPE_LIST_NATIVE = 1
    @JvmField
    val TYPE_LIST_ICON = 2
    @JvmField
    var TYPE_BENEFITS_DISPLAY_POPUP = 0
    @JvmField
    val TYPE_BENEFITS_DISPLAY_LIST_TOP = 1
    @JvmField
    var TYPE_GENDER_UNKNOWN = 0
    @JvmField
    val TYPE_GENDER_MAN = 1
    @JvmField
    val TYPE_GENDER_WOMAN = 2
    var sp: SharedPreferences? = null
    var disSetEditor: SharedPreferences.Editor? = null

    /**
     * Init
     *
     * @param context activity context
     * @param mkey    media key
     * @param mckeyOfferwall    media campaign key offerwall
     * @param mckeyCarousel     media campaign key (=listtype carousel)
     * @param userId  user id
     */
    @JvmStatic
    fun init(context: Context, mkey: Int, mckeyOfferwall: Int, mckeyCarousel: Int, userId: String?) {

        // Rejects mkey below 1, an empty or null userId, or both mckeys negative; one negative
        // mckey is allowed, e.g. offerwall -1 with carousel 3 passes. On rejection nothing is
        // stored.
        if (mkey < 1 || (mckeyOfferwall < 0 && mckeyCarousel < 0) || TextUtils.isEmpty(userId)) {
            Logger.logDebug("NStation","init mkey or mckey or userId null")
            return
        }

        sp = context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)
        // Must come before setCbparam, which uses this editor.
        disSetEditor = sp!!.edit()

        // Clears any callback parameter from an earlier session; a null string removes the key.
        setCbparam(null)

        disSetEditor!!.putInt("PREFER_MKEY", mkey)
        disSetEditor!!.putInt("PREFER_MCKEY_OFFERWALL", mckeyOfferwall)
        disSetEditor!!.putInt("PREFER_MCKEY_CAROUSEL", mckeyCarousel)
        disSetEditor!!.putString("PREFER_USER_ID", userId)
        // Resets the icon on every init, so setAppIcon only takes effect when called after init.
        disSetEditor!!.putInt("PREFER_APP_ICON", 0)
        // apply writes to disk asynchronously, but readers of the same preferences see the values
        // at once.
        disSetEditor!!.apply()

        SentryReporter.init(context)
        SentryReporter.installHandler()
    }

    /**
     * Offerwall call
     *
     * @param context activity context
     */
    @JvmStatic
    fun startNStationActivity(context: Context) {
        context.startActivity(Intent(context, NStationActivity::class.java))
    }

    /**
     * Set age
     *
     * @param age User's age
     */
    @JvmStatic
    fun setAge(age: Int) {
        // Each setter reuses the shared editor and applies at once, so settings persist across
        // launches.
        disSetEditor?.putInt("PREFER_AGE", age)?.apply()
    }

    /**
     * Set gender
     */
    @JvmStatic
    fun setGender(gender: Int) {
        disSetEditor?.putInt("PREFER_GENDER", gender)?.apply()
    }

    /**
     * Set benefits type
     */
    @JvmStatic
    fun setBenefitsType(benefitsType: Int) {
        disSetEditor?.putInt("PREFER_BENEFITS_DISPLAY_TYPE", benefitsType)?.apply()
    }

    /**
     * Set list type
     */
    @JvmStatic
    fun setListType(listType: Int) {
        disSetEditor?.putInt("PREFER_LIST_DISPLAY_TYPE", listType)?.apply()
    }

    /**
     * Set privacy popup
     *
     * @param isView true : Privacy involved in offerwall campaign exists, display popup
     */
    @JvmStatic
    fun setPrivacyPopup(isView: Boolean) {
        disSetEditor?.putBoolean("PREFER_PRIVACY_POPUP", isView)?.apply()
    }

    /**
     * Debug Log
     *
     * @param enabled whether debug logs are written
     */
    @JvmStatic
    fun setDebugEnabled(enabled: Boolean) {
        Logger.debugEnabled = enabled
    }

    /**
     * Set purchase benefits visibility
     *
     * @param isVisibility true : If there is a campaign applicable benefit, it is displayed.
     */
    @JvmStatic
    fun setPurchaseBenefitsVisibility(isVisibility: Boolean) {
        disSetEditor?.putBoolean("PREFER_PURCHASE_BENEFITS_VISIBILITY", isVisibility)
            ?.apply()
    }

    /**
     * Set system radio dialog
     *
     * @param isSystemDialog stored as the system dialog preference
     */
    @JvmStatic
    fun setSystemRadioDialog(isSystemDialog: Boolean) {
        disSetEditor?.putBoolean("PREFER_SYSTEM_DIALOG", isSystemDialog)?.apply()
    }

    /**
     * Get Point
     *
     * @param onPointListener receives the point or an error message
     */
    @JvmStatic
    fun getPoint(onPointListener: OnPointListener?) {
        // Throws NullPointerException if init never ran or returned early.
        val client = ApiClient(sp!!)
        client.requestUrl = client.baseUrl + "/point_check"
        client.httpMethod = "GET"
        // A response that fails to parse reaches onError. A missing "point" field yields an
        // empty string.
        client.callback = ResponseListener { rt, result, _ ->
            if (rt) {
                try {
                    Logger.logDebug("NStation", "obj length:" + result.toString().length)
                    val point = JSONObject(result.toString()).optString("point")
                    onPointListener?.onPoint(point)

                } catch (e: Exception) {
                    e.printStackTrace()
                    onPointListener?.onError(e.toString())
                }
            } else {
                Logger.logError("NStation","getPoint error")

                onPointListener?.onError(result.toString())
            }
        }
        // Identity comes from the client built on the stored preferences, not from arguments.
        client.params["mkey"] = client.mKey
        client.params["mckey"] = client.mcKey
        client.params["userid"] = client.userId
        client.execute()
    }

    /**
     * Set Point Use
     *
     * @param usePoint point to use
     * @param onPointListener receives the point from the response
     */
    @JvmStatic
    fun setPointUse(usePoint: String?, onPointListener: OnPointListener?) {
        val client = ApiClient(sp!!)
        client.requestUrl = client.baseUrl + "/point_use"
        client.httpMethod = "GET"
        client.callback = ResponseListener { rt, result, _ ->
            if (rt) {
                try {
                    Logger.logDebug("NStation", "obj length:" + result.toString().length)
                    val point = JSONObject(result.toString()).optString("point")
                    onPointListener?.onPoint(point)

                } catch (e: Exception) {
                    e.printStackTrace()
                    onPointListener?.onError(e.toString())
                }
            } else {
                Logger.logError("NStation","setPointUse error")

                onPointListener?.onError(result.toString())
            }
        }
        client.params["mkey"] = client.mKey
        client.params["mckey"] = client.mcKey
        client.params["userid"] = client.userId
        // Passed as given, including null.
        client.params["point"] = usePoint
        client.execute()
    }

    /**
     * Set Footer view
     *
     * @param isVisibility true : Display offerwall info footer.
     */
    @JvmStatic
    fun setFooterVisibility(isVisibility: Boolean) {
        disSetEditor?.putBoolean("PREFER_FOOTER_VISIBILITY", isVisibility)?.apply()
    }

    /**
     * Set cb param
     */
    @JvmStatic
    fun setCbparam(cbparam: String?) {
        disSetEditor?.putString("PREFER_CB_PARAM", cbparam)?.apply()
    }

    /**
     * Set category Visibility
     *
     * @param isVisibility true : Display category list.
     */
    @JvmStatic
    fun setCategoryVisibility(isVisibility: Boolean) {
        disSetEditor?.putBoolean("PREFER_CATEGORY_VISIBILITY", isVisibility)?.apply()
    }

    /**
     * Set App Icon
     *
     * @param drawable app icon drawable resource
     */
    @JvmStatic
    fun setAppIcon(drawable: Int) {
        disSetEditor?.putInt("PREFER_APP_ICON", drawable)?.apply()
    }

    /**
     * Set Number Carousel Campaign (in Campaign Carousel)
     *
     * @param number number of carousel campaigns
     */
    @JvmStatic
    fun setNumberCarouselCampaign(number: Int) {
        // The key is mixed case; readers must match it exactly.
        disSetEditor?.putInt("PREFER_Number_Carousel_Campaign", number)?.apply()
    }

    /**
     * Set Toast Message
     *
     * @param message toast message
     */
    @JvmStatic
    fun setToastMsg(message: String) {
        disSetEditor?.putString("PREFER_TOAST", message)?.apply()
    }

    /**
     * Opens the inquiry page (reward-inquiry.html on the CDN host) in WebViewActivity.
     *
     * @param context activity context
     */
    @JvmStatic
    fun openCSPage(context: Context) {
        val i = Intent(context, WebViewActivity::class.java)
        i.putExtra("title", context.getString(R.string.ns_use_request))
        val uriBuilder = NStationUtils.buildCampaignUri(context)
        val fullUri: Uri = uriBuilder.appendPath("reward-inquiry.html").build()
        Logger.logDebug("Util", fullUri.toString())
        i.putExtra("lurl", fullUri.toString())
        context.startActivity(i)
    }
}
