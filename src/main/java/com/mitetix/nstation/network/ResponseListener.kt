/*
 * A fun interface; result is typed Any, so a receiver casts it according to success.
 */
package com.mitetix.nstation.network

/**
 * Hears the outcome of an ApiClient request, on the main thread. On success result is the
 * response JSONObject; on failure it is the error code or message and response is the raw body.
 */
fun interface ResponseListener {
    fun onResponse(success: Boolean, result: Any, response: String)
}
