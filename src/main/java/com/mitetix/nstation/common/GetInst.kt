/*
 * Reports a completed install for one campaign by sending a GET to "/inst". The request carries
 * the campaign ID from the input data plus the key, user and ad values that ApiRequest takes from
 * the stored preferences.
 */
package com.mitetix.nstation.common

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.mitetix.nstation.network.ApiRequest

class GetInst(private val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        // -1 is used when the input data has no campid.
        val campaignId = inputData.getInt("campid", -1)

        val prefs = context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)
        val r = ApiRequest(prefs)
        r.url = r.baseUrl + "/inst"
        r.method = "GET"
        // No callback is set, so the response is not examined.
        r.callback = null

        r.params["mkey"] = r.mkey
        r.params["mckey"] = r.mckey
        r.params["campid"] = campaignId
        r.params["userid"] = r.userId
        r.params["adid"] = r.adid
        r.params["os"] = "android"
        r.send()
        // Success is returned without checking the request, so WorkManager never retries this
        // work.
        return Result.success()
    }
}
