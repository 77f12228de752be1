/*
 * Compile-time constants shared across the SDK: its preferences file name and its request paths.
 */
package com.mitetix.nstation.common

object ApiConstants {
    const val PREFS_NAME = "NStationSDK"

    // Server paths, appended to ApiClient.baseUrl.
    const val REWARD_LIST_PATH = "/reward_list"
    const val CAMPAIGN_PATH = "/cs_camp"
    const val AGREE_PATH = "/cs_agree"
}
