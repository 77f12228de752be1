/*
 * Filter choices; each constant's ordinal follows declaration order, so ENTIRE is zero.
 */
package com.mitetix.nstation.common

/**
 * The chip filters of the offerwall list.
 */
enum class CampaignFilterType {
    ENTIRE,
    VISIT,
    JOIN,
    QUICK_JOIN,
    SUBSCRIBE_SNS,
}
