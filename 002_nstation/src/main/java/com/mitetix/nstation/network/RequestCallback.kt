package com.mitetix.nstation.network

class RequestCallback(val client: ApiClient) {

    /**
     * The failure goes to whatever listener the client holds when this runs. Nothing happens if
     * that listener is null.
     */
    fun notifyFailure(error: String, response: String) {
        client.callback?.onResponse(false, error, response)
    }
}
