/*
 * The two placements SdkConfig.placementType can hold; OFFERWALL is its starting value.
 */
package com.mitetix.nstation.common

enum class PlacementType {
    OFFERWALL,
    CAROUSEL,
}
