/*
 * Writes debug and error logs under tags prefixed "MLog ", but only while debugEnabled is set; a
 * null message throws in that case.
 */
package com.mitetix.nstation.common

import android.util.Log

object Logger {

    @JvmField
    var debugEnabled: Boolean = false

    @JvmStatic
    fun logDebug(tag: String, message: String?) {
        if (debugEnabled) {
            Log.d("MLog $tag", message!!)
        }
    }

    @JvmStatic
    fun logError(tag: String, message: String?) {
        if (debugEnabled) {
            Log.e("MLog $tag", message!!)
        }
    }
}
