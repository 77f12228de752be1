/*
 * Collects helpers shared across the SDK, most of them built on the "NStationSDK" preferences. The
 * advertising ID is looked up on a worker thread, stored under PREFER_ADID and then reported
 * through a callback on the main thread. buildApiUri reads stored keys and the host back from the
 * same preferences to assemble request URLs. finishSdkActivities relies on the activityVisible
 * map, which the SDK's screens fill in, to choose which activities to bring back.
 */
package com.mitetix.nstation.common

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.mitetix.nstation.R
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

object NStationUtils {

    // ─── AD ID ────────────────────────────────────────────────────────────────

    fun fetchAdvertisingIdAsync(context: Context?, callback: AdidCallback?) {
        // The lookup blocks and the Play services client refuses to run on the main thread, so it
        // always goes through a new Thread here.
        Thread { fetchAdvertisingId(context, callback) }.start()
    }

    fun isPackageInstalled(packageManager: PackageManager, packageName: String?): Boolean {
        return try {
            // A null name throws NullPointerException, which is not caught; only
            // NameNotFoundException becomes false.
            packageManager.getPackageInfo(packageName!!, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Format 1 keeps up to one decimal, 2 up to two, and any other value none, e.g. 1234.56 gives
     * "1,234.6", "1,234.56" or "1,235"; separators follow the default locale.
     */
    fun formatNumber(format: Int, number: Double): String {
        val df: DecimalFormat = when (format) {
            1 -> DecimalFormat("###,###.#")
            2 -> DecimalFormat("###,###.##")
            else -> DecimalFormat("###,###")
        }
        return df.format(number)
    }

    private fun runCallback(callback: AdidCallback?) {
        callback?.onResult()
    }

    fun fetchAdvertisingId(context: Context?, callback: AdidCallback?) {
        var adInfo: AdvertisingIdClient.Info? = null
        var adid: String? = null
        // A null context throws here, before the try, so neither saveAdid nor the callback runs in
        // that case.
        val editor = context!!.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE).edit()

        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)

            // limitAdTracking이 false인 경우에만 adid를 가져옴
            if (!adInfo.isLimitAdTrackingEnabled) {
                adid = adInfo.id
                Logger.info("getAdid", "adid:$adid")
            } else {
                // With limited tracking, a fresh random UUID is used instead, so the stored value
                // changes on every call.
                adid = UUID.randomUUID().toString()
            }
        } catch (e: Exception) {
            // Failures are swallowed and leave adid null, with adInfo also null when the lookup
            // itself threw.
            e.printStackTrace()
        } finally {
            // Running from finally ensures that a value is stored and the callback fires whether
            // or not the lookup succeeded.
            saveAdid(context, editor, adInfo, adid, callback)
        }
    }

    private fun saveAdid(
        context: Context,
        editor: SharedPreferences.Editor,
        adInfo: AdvertisingIdClient.Info?,
        adid: String?,
        callback: AdidCallback?
    ) {
        var id: String? = adid
        // A null adInfo means the lookup failed, so a random UUID replaces whatever adid holds.
        if (adInfo == null) {
            id = UUID.randomUUID().toString()
        }

        Logger.info("getAdid", "id:$id")

        // id를 sharedPreferences에 저장
        editor.putString("PREFER_ADID", id)
        // apply updates the in-memory preferences at once, so reads right after this already see
        // the new ID.
        editor.apply() // 백그라운드에서 commit

        // callback 제공
        Handler(Looper.getMainLooper()).post { runCallback(callback) }
    }

    // ─── Android ID (android_id) ───────────────────────────────────────

    fun getAndroidId(context: Context?): String {
        // Throws on a null context.
        return Settings.Secure.getString(context!!.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Each listed activity flagged visible is started again with CLEAR_TOP, which clears whatever
     * sits above it. The finish_sdk_activities extra is passed along for that activity to act on.
     */
    fun finishSdkActivities(context: AppCompatActivity) {
        val visibleActivities = listOf(
            "com.mitetix.nstation.ui.activity.BenefitsReceivedActivity",
            "com.mitetix.nstation.ui.activity.DetailActivity",
            "com.mitetix.nstation.ui.activity.InAppBrowserActivity",
            "com.mitetix.nstation.ui.activity.WebViewActivity",
            "com.mitetix.nstation.ui.activity.NStationActivity"
        )

        for (activityName in visibleActivities) {
            // An activity with no entry in the map counts as not visible.
            if (activityVisible[activityName] == true) {
                val intent = Intent()
                intent.setClassName(context.packageName, activityName)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.putExtra("finish_sdk_activities", true)
                context.startActivity(intent)
            }
        }
    }

    // URL에 '날짜_시간대(morning/noon/evening)' 형식의 cacheKey 파라미터를 붙임
    fun addCacheKey(url: String?): String {
        // A null URL yields an empty string rather than a cache-keyed URL.
        if (url == null) return ""
        val cal = Calendar.getInstance()
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        // Hours 0–11 map to morning, 12–17 to noon and 18–23 to evening, so the key changes three
        // times a day.
        val timeOfDay = when {
            hour < 12 -> "morning"
            hour < 18 -> "noon"
            else -> "evening"
        }
        // MONTH is zero-based, so January becomes 01 in the eight-digit date.
        val today = String.format(
            Locale.KOREA,
            "%04d%02d%02d",
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH)
        )
        // "a?b=1" becomes "a?b=1&cacheKey=..._noon", while "a" gets "?cacheKey=...".
        val separator = if (url.contains("?")) "&" else "?"
        return "$url${separator}cacheKey=${today}_$timeOfDay"
    }

    fun buildApiUri(context: Context): Uri.Builder {
        val prefs = context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)
        // -1 is sent when no key has been stored yet.
        val mkey = prefs.getInt("PREFER_MKEY", -1)
        val mckey = if (AppState.current == AdType.OFFERWALL) {
            prefs.getInt("PREFER_MCKEY_OFFERWALL", -1)
        } else {
            prefs.getInt("PREFER_MCKEY_CAROUSEL", -1)
        }
        val userId = prefs.getString("PREFER_USER_ID", "")
        val color = ContextCompat.getColor(context, R.color.nstationColorPrimary)
        val disablecolor = ContextCompat.getColor(context, R.color.nstationColorDisable)
        val copyright = prefs.getBoolean("PREFER_FOOTER_VISIBILITY", true)
        // Hour-level timestamp, so this parameter changes once an hour.
        val ymdh = SimpleDateFormat("yyyyMMddHH", Locale.getDefault()).format(Date())

        val defaultHost = "https://cdnet.example/nap/cs/"
        val preferHost = prefs.getString("PREFER_HOST_CDNET_URL", null)
        val dev = if (preferHost != null && preferHost.startsWith("http://") || defaultHost.startsWith("http://")) "y" else "n"
        // A missing or empty stored host falls back to defaultHost.
        val uri = (preferHost?.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }) ?: Uri.parse(defaultHost)
        // For an opaque color, hex such as "ff1a2b3c" loses its first two characters, so "1a2b3c"
        // is sent.
        return uri.buildUpon()
            .appendQueryParameter("mkey", mkey.toString())
            .appendQueryParameter("mckey", mckey.toString())
            .appendQueryParameter("userid", userId)
            .appendQueryParameter("inapp", "y")
            .appendQueryParameter("color", Integer.toHexString(color).substring(2))
            .appendQueryParameter("disablecolor", Integer.toHexString(disablecolor).substring(2))
            .appendQueryParameter("copyright", copyright.toString())
            .appendQueryParameter("ymdh", ymdh)
            .appendQueryParameter("dev", dev)
    }

    // ─── Activity Visibility Tracking ─────────────────────────────────────

    @JvmField
    val activityVisible: MutableMap<String, Boolean> = mutableMapOf()
}
