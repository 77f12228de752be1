/*
 * A fun interface, so a lambda taking campId and nstKey can implement it.
 */
package com.mitetix.nstation.common

/**
 * Receives the nstkey of a campaign whose participation the state check confirmed.
 */
fun interface CampaignRowHolder {
    fun onNstKeyReceived(campId: Int, nstKey: String)
}
