package com.mitetix.nstation.network

class RequestCallback(val client: ApiClient) {
    val listener = client.callback

    /**
     * The failure goes to the listener the client held when the request was executed. Nothing
     * happens if that listener is null.
     */
    fun notifyFailure(error: String, response: String) {
        listener?.onResponse(false, error, response)
    }
}
