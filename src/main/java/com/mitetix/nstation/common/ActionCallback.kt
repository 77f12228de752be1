/*
 * A fun interface, so a Kotlin lambda can serve as the callback.
 */
package com.mitetix.nstation.common

/**
 * Told when a carrier join has registered its install receiver.
 */
fun interface ActionCallback {
    fun onCampaignJoined()
}
