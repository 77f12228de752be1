/*
 * Shared SDK helpers built around the private "NStationSDK" preferences and the SDK's own
 * activities. The ad ID lookup runs on a worker thread, stores its result as PREFER_ADID and then
 * calls back on the main thread. The campaign URI builder reads the stored keys, user ID and host
 * from the same preferences and turns them into query parameters.
 */
package com.mitetix.nstation.common

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.mitetix.nstation.R
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object NStationUtils {

    /**
     * Maps an activity class name to true; finishSdkActivities relaunches only the names mapped to
     * true.
     */
    val activityFlags = mutableMapOf<String, Boolean>()

    @JvmStatic
    fun fetchAdId(context: Context?, callback: AdIdCallback?) {
        // getAdvertisingIdInfo blocks and must not run on the main thread, so the lookup runs on a
        // new thread.
        Thread { loadAdId(context, callback) }.start()
    }

    private fun loadAdId(context: Context?, callback: AdIdCallback?) {
        val editor: SharedPreferences.Editor = context!!.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE).edit()
        var info: AdvertisingIdClient.Info? = null
        var resultId: String? = null

        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            // When ad tracking is limited, a random UUID is stored in place of the real ID.
            if (!info.isLimitAdTrackingEnabled) {
                resultId = info.id
                Logger.logDebug("getAdid", "adid:$resultId")
            } else {
                resultId = UUID.randomUUID().toString()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // If the lookup threw before info was set, a UUID is made here, so a value is stored
            // on every path.
            if (info == null) {
                resultId = UUID.randomUUID().toString()
            }
            Logger.logDebug("getAdid", "id:$resultId")
            editor.putString("PREFER_ADID", resultId)
            editor.apply()
            // The callback is posted to the main thread after apply(), which updates the in-memory
            // preferences at once, so the callback can read PREFER_ADID.
            Handler(Looper.getMainLooper()).post { notifyCallback(callback) }
        }
    }

    private fun notifyCallback(callback: AdIdCallback?) {
        callback?.onAdIdReady()
    }

    @JvmStatic
    fun getAndroidId(context: Context?): String =
        android.provider.Settings.Secure.getString(context!!.contentResolver, android.provider.Settings.Secure.ANDROID_ID)

    @JvmStatic
    fun finishSdkActivities(activity: AppCompatActivity) {
        val activities = listOf(
            "com.mitetix.nstation.ui.activity.BenefitsReceivedActivity",
            "com.mitetix.nstation.ui.activity.DetailActivity",
            "com.mitetix.nstation.ui.activity.RequestActivity",
            "com.mitetix.nstation.ui.activity.WebViewActivity",
            "com.mitetix.nstation.ui.activity.NStationActivity",
        )

        activities.forEach {
            if (activityFlags[it] == true) {
                val intent = Intent().apply {
                    setClassName(activity.packageName, it)
                    // CLEAR_TOP brings an existing instance to the front and finishes the
                    // activities above it in the task.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("finish_sdk_activities", true)
                }
                activity.startActivity(intent)
            }
        }
    }

    @JvmStatic
    fun isPackageInstalled(pkgManager: PackageManager, pkgName: String?): Boolean {
        return try {
            // A missing package ends in NameNotFoundException and false; a null name throws from
            // the `!!` and is not caught.
            pkgManager.getPackageInfo(pkgName!!, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    @JvmStatic
    fun formatNumber(decimals: Int, value: Double): String {
        // DecimalFormat rounds half-even by default: formatNumber(1, 1234.56) gives "1,234.6", and
        // formatNumber(0, 1234.5) gives "1,234".
        val format = when (decimals) {
            1    -> DecimalFormat("###,###.#")
            2    -> DecimalFormat("###,###.##")
            else -> DecimalFormat("###,###")
        }
        return format.format(value)
    }

    fun buildCampaignUri(context: Context): Uri.Builder {

        val prefer = context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)
        val mkey = prefer.getInt("PREFER_MKEY", -1)
        // The merchant key is read from whichever preference matches the current placement type; a
        // missing key gives -1.
        val mckey = if (SdkConfig.placementType == PlacementType.OFFERWALL) {
            prefer.getInt("PREFER_MCKEY_OFFERWALL", -1)
        } else {
            prefer.getInt("PREFER_MCKEY_CAROUSEL", -1)
        }
        val userId = prefer.getString("PREFER_USER_ID", "")
        val color = ContextCompat.getColor(context, R.color.nstationColorPrimary)
        val disablecolor = ContextCompat.getColor(context, R.color.nstationColorDisable)
        val copyright = prefer.getBoolean("PREFER_FOOTER_VISIBILITY", true)
        // An hour-resolution stamp, so the resulting URL changes once an hour.
        val ymdh = SimpleDateFormat("yyyyMMddHH", Locale.getDefault()).format(Date())

        val defaultUrl = "https://cdn.example/nap/cs/"
        var hostUrl = prefer.getString("PREFER_HOST_CDNET_URL", null)
        val isHttp = (hostUrl?.startsWith("http://") == true) || defaultUrl.startsWith("http://")
        // A null or empty stored host falls back to the default URL.
        val uri = if (!hostUrl.isNullOrEmpty()) Uri.parse(hostUrl) else Uri.parse(defaultUrl)

        return uri.buildUpon()
            .appendQueryParameter("mkey", mkey.toString())
            .appendQueryParameter("mckey", mckey.toString())
            .appendQueryParameter("userid", userId)
            .appendQueryParameter("inapp", "y")
            .appendQueryParameter("color", Integer.toHexString(color).substring(2))
            .appendQueryParameter("disablecolor", Integer.toHexString(disablecolor).substring(2))
            .appendQueryParameter("copyright", copyright.toString())
            .appendQueryParameter("ymdh", ymdh)
            .appendQueryParameter("dev", if (isHttp) "y" else "n")
    }

}
