/*
 * Keeps the host app's settings for the offerwall screens in the private "NStationSDK" preferences
 * file and exposes points calls and screen launches. init checks the keys, then opens that file
 * and creates the one shared editor that every setter uses. Each setter writes its own preference
 * key and calls apply. Until init succeeds, the setters do nothing and the two points calls throw,
 * because both dereference sp. getPoint and setPointUse build an ApiRequest from the same
 * preferences, send it, and parse the "point" field of the reply for an OnPointListener.
 */
package com.mitetix.nstation

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.text.TextUtils
import com.mitetix.nstation.common.Logger
import com.mitetix.nstation.common.NStationUtils
import com.mitetix.nstation.common.SentryHelper
import com.mitetix.nstation.network.ApiRequest
import com.mitetix.nstation.network.ResponseCallback
import com.mitetix.nstation.ui.activity.NStationActivity
import com.mitetix.nstation.ui.activity.WebViewActivity
import org.json.JSONObject

object NStation {
    /**
     * These constants are plain ints; setGender, setListType and setBenefitsType store whatever
     * int they get and never check it against them.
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

    /**
     * Null until init passes its checks; ApiRequest is built from it in getPoint and setPointUse,
     * so those calls need a successful init first.
     */
    var sp: SharedPreferences? = null
    /**
     * One editor is shared by every setter, so each apply commits every value put on it so far,
     * not only that setter's value.
     */
    var disSetEditor: SharedPreferences.Editor? = null

    @JvmStatic
    fun init(context: Context, mkey: Int, mckeyOfferwall: Int, mckeyCarousel: Int, userId: String?) {
        // Rejects an mkey below 1, the case where both mckeys are negative, and a null or empty
        // userId. For example, mkey=5, mckeyOfferwall=-1, mckeyCarousel=3 passes, because only one
        // mckey has to be 0 or more. A rejected call leaves sp and disSetEditor as they were.
        if (mkey < 1 || (mckeyOfferwall < 0 && mckeyCarousel < 0) || TextUtils.isEmpty(userId)) {
            Logger.log("NStation","init mkey or mckey or userId null")
            return
        }
        sp = context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)
        disSetEditor = sp!!.edit()
        // Runs only after disSetEditor has been assigned, so every successful init clears any
        // stored cb param; call setCbparam after init.
        setCbparam(null)

        disSetEditor!!.putInt("PREFER_MKEY", mkey)
        disSetEditor!!.putInt("PREFER_MCKEY_OFFERWALL", mckeyOfferwall)
        disSetEditor!!.putInt("PREFER_MCKEY_CAROUSEL", mckeyCarousel)
        disSetEditor!!.putString("PREFER_USER_ID", userId)
        // Every init resets the icon to 0, so setAppIcon must be called after init for its value
        // to stay.
        disSetEditor!!.putInt("PREFER_APP_ICON", 0)
        disSetEditor!!.apply()

        SentryHelper.initSentry(context)
        SentryHelper.installCrashHandler()
    }



    @JvmStatic
    fun startNStationActivity(context: Context) {
        val intent = Intent(context, NStationActivity::class.java)
        context.startActivity(intent)
    }




    @JvmStatic
    fun setAge(age: Int) {
        disSetEditor?.putInt("PREFER_AGE", age)?.apply()
    }

    @JvmStatic
    fun setGender(gender: Int) {
        disSetEditor?.putInt("PREFER_GENDER", gender)?.apply()
    }


    @JvmStatic
    fun setBenefitsType(benefitsType: Int) {
        disSetEditor?.putInt("PREFER_BENEFITS_DISPLAY_TYPE", benefitsType)?.apply()
    }


    @JvmStatic
    fun setListType(listType: Int) {
        disSetEditor?.putInt("PREFER_LIST_DISPLAY_TYPE", listType)?.apply()
    }

    @JvmStatic
    fun setPrivacyPopup(isView: Boolean) {
        disSetEditor?.putBoolean("PREFER_PRIVACY_POPUP", isView)?.apply()
    }

    @JvmStatic
    fun setDebugEnabled(enabled: Boolean) {
        // Changes only the in-memory Logger flag and is not written to preferences, so it must be
        // set again after a process restart.
        Logger.enabled = enabled
    }

    @JvmStatic
    fun setPurchaseBenefitsVisibility(isVisibility: Boolean) {
        disSetEditor?.putBoolean("PREFER_PURCHASE_BENEFITS_VISIBILITY", isVisibility)?.apply()
    }

    @JvmStatic
    fun setSystemRadioDialog(isSystemDialog: Boolean) {
        disSetEditor?.putBoolean("PREFER_SYSTEM_DIALOG", isSystemDialog)?.apply()
    }

    @JvmStatic
    fun getPoint(onPointListener: OnPointListener?) {
        val sdkApiRequest = ApiRequest(sp!!)
        // The error argument is never read; failures pass response.toString() to onError instead.
        // On success, a reply without "point" gives an empty string through optString. A body that
        // is not JSON ends in onError with the exception text.
        val callback = ResponseCallback { isSuccess: Boolean, response: Any?, error: String ->
            if (!isSuccess) {
                Logger.error("NStation","getPoint error")
                onPointListener?.onError(response.toString())
                return@ResponseCallback
            }
            try {
                Logger.log("NStation","obj length:" + response.toString().length)
                val data = JSONObject(response.toString())
                val point = data.optString("point")
                onPointListener?.onPoint(point)
            } catch (e: Exception) {
                e.printStackTrace()
                onPointListener?.onError(e.toString())
            }
        }
        sdkApiRequest.url = sdkApiRequest.baseUrl + "/point_check"
        sdkApiRequest.method = "GET"
        sdkApiRequest.callback = callback
        // The key, mckey and user id come from the request object's own fields, not from arguments
        // of this method.
        sdkApiRequest.params["mkey"] = sdkApiRequest.mKey
        sdkApiRequest.params["mckey"] = sdkApiRequest.mckey
        sdkApiRequest.params["userid"] = sdkApiRequest.userId
        sdkApiRequest.send()
    }

    @JvmStatic
    fun setPointUse(usePoint: String?, onPointListener: OnPointListener?) {
        val sdkApiRequest = ApiRequest(sp!!)
        val callback = ResponseCallback { isSuccess: Boolean, response: Any?, error: String ->
            if (!isSuccess) {
                Logger.error("NStation","setPointUse error")
                onPointListener?.onError(response.toString())
                return@ResponseCallback
            }
            try {
                Logger.log("NStation","obj length:" + response.toString().length)
                val data = JSONObject(response.toString())
                val point = data.optString("point")
                onPointListener?.onPoint(point)
            } catch (e: Exception) {
                e.printStackTrace()
                onPointListener?.onError(e.toString())
            }
        }
        sdkApiRequest.url = sdkApiRequest.baseUrl + "/point_use"
        sdkApiRequest.method = "GET"
        sdkApiRequest.callback = callback
        sdkApiRequest.params["mkey"] = sdkApiRequest.mKey
        sdkApiRequest.params["mckey"] = sdkApiRequest.mckey
        sdkApiRequest.params["userid"] = sdkApiRequest.userId
        // A null usePoint is stored in the map as null; whatever the request does with it is left
        // to ApiRequest.
        sdkApiRequest.params["point"] = usePoint
        sdkApiRequest.send()
    }

    @JvmStatic
    fun setFooterVisibility(isVisibility: Boolean) {
        disSetEditor?.putBoolean("PREFER_FOOTER_VISIBILITY", isVisibility)?.apply()
    }

    @JvmStatic
    fun setCbparam(cbparam: String?) {
        disSetEditor?.putString("PREFER_CB_PARAM", cbparam)?.apply()
    }


    @JvmStatic
    fun setCategoryVisibility(isVisibility: Boolean) {
        disSetEditor?.putBoolean("PREFER_CATEGORY_VISIBILITY", isVisibility)?.apply()
    }

    @JvmStatic
    fun setAppIcon(drawable: Int) {
        disSetEditor?.putInt("PREFER_APP_ICON", drawable)?.apply()
    }


    @JvmStatic
    fun setNumberCarouselCampaign(number: Int) {
        disSetEditor?.putInt("PREFER_Number_Carousel_Campaign", number)?.apply()
    }

    @JvmStatic
    fun setToastMsg(message: String) {
        disSetEditor?.putString("PREFER_TOAST", message)?.apply()
    }

    @JvmStatic
    fun openCSPage(context: Context) {
        val i = Intent(context, WebViewActivity::class.java)
        i.putExtra("title", context.getString(R.string.ns_use_request))
        // The page address is the API base from NStationUtils with "reward-inquiry.html" appended;
        // WebViewActivity gets it in the "lurl" extra and a localized title in "title".
        val apiOptions = NStationUtils.buildApiUri(context)
        val fullUri: Uri = apiOptions.appendPath("reward-inquiry.html").build()
        Logger.log("Util", fullUri.toString())
        i.putExtra("lurl", fullUri.toString())
        context.startActivity(i)
    }

}
