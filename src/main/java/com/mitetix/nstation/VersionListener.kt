/*
 * Callback through which getSDKInfo reports the SDK version request's outcome.
 */
package com.mitetix.nstation

interface VersionListener {
    /**
     * On success rt is true and result is the version string; a response that cannot be parsed
     * gives "0.0.0". On failure rt is false and result is the error result.
     */
    fun onVersion(rt: Boolean, result: Any?)
}
