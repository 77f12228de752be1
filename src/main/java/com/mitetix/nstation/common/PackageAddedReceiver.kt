/*
 * Watches package-install broadcasts for a single campaign. When the installed package matches
 * that campaign, it hands the install report to a GetInst job.
 */
package com.mitetix.nstation.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.mitetix.nstation.model.Campaign2

class PackageAddedReceiver(private val campaign: Campaign2) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A package broadcast carries "package:<name>", so schemeSpecificPart is the bare name; an
        // intent with no data throws here, even before the action is checked.
        val packageName = intent.data!!.schemeSpecificPart
        // Both the action and the package name must match the campaign.
        if (intent.action == Intent.ACTION_PACKAGE_ADDED && packageName == campaign.packageName) {
            // 설치 보고는 GetInst 워커에서 처리
            val data = workDataOf("campid" to campaign.campaignId)
            val request = OneTimeWorkRequestBuilder<GetInst>()
                .setInputData(data)
                .build()
            // Enqueuing moves the network call out of onReceive, which must return quickly.
            WorkManager.getInstance(context).enqueue(request)
        }
    }
}
