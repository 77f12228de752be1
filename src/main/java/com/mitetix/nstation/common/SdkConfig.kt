/*
 * A process-wide singleton of plain mutable fields, so whichever caller sets a value last decides
 * what later requests read.
 */
package com.mitetix.nstation.common

/**
 * State shared by the SDK's requests: the placement the current screen shows, and the value
 * stored by NStationSDK.setH (sent as the app key header).
 */
object SdkConfig {
    var placementType: PlacementType = PlacementType.OFFERWALL
    var h: String? = null
}
