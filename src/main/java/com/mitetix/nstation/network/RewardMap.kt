/*
 * A HashMap filled in its initializer and keyed by the code as a string. Only these seven codes
 * map to a resource; any other code gets null from get.
 */
package com.mitetix.nstation.network

import com.mitetix.nstation.R

/**
 * Server result codes of a failed join, mapped to the string resource shown for each.
 */
class RewardMap : HashMap<String, Int>() {
    init {
        put("401", R.string.ns_401)
        put("407", R.string.ns_407)
        put("410", R.string.ns_410)
        put("500", R.string.ns_500)
        put("501", R.string.ns_501)
        put("502", R.string.ns_502)
        put("504", R.string.ns_504)
    }
}
