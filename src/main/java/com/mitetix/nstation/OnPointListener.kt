package com.mitetix.nstation

/**
 * Implemented by callers of getPoint and setPointUse.
 */
interface OnPointListener {
    /**
     * @param point point received from the server
     */
    fun onPoint(point: String?)

    /**
     * @param msg error message
     */
    fun onError(msg: String?)
}
