/*
 * A stateless object; getOrNull also turns a negative index into null.
 */
package com.mitetix.nstation.ui.activity

object ListHelper {

    /**
     * Returns the element at index, or null when the list is null or has no such index.
     */
    fun getItem(list: List<*>?, index: Int): Any? {
        return list?.getOrNull(index)
    }
}
