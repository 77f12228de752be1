/*
 * On create it initialises NStation and NStationSDK, aims the SDK's API, partner and CDN hosts at
 * paths under standIn, then starts the offerwall.
 */
package com.mitetix.nstation.example

import android.app.Activity
import android.os.Bundle
import com.mitetix.nstation.NStation
import com.mitetix.nstation.NStationSDK

/** A host app's part, no more: set the SDK up, point it at the stand-in server, open the offerwall. */
class ExampleHost : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NStation.init(this, 7, 11, 12, "user-1")
        NStationSDK.init(this)
        // standIn is read here, so tests must assign it before the activity is created.
        NStationSDK.setHostUrl(this, "$standIn/api", "$standIn/partner", "$standIn/cdn/")
        NStation.startNStationActivity(this)
    }

    companion object {
        /** Where the stand-in server (stubs/) listens. */
        var standIn = "http://127.0.0.1:18080"
    }
}
