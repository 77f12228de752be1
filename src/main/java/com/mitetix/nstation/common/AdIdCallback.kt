/*
 * A fun interface, so a Kotlin lambda can implement onAdIdReady directly.
 */
package com.mitetix.nstation.common

/**
 * Called on the UI thread once the advertising id has been stored under PREFER_ADID.
 */
fun interface AdIdCallback {
    fun onAdIdReady()
}
