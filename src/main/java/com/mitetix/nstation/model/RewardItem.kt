/*
 * A mutable record whose @JvmField properties compile to public Java fields with no getters or
 * setters; -1, 0.0 and empty strings are the defaults.
 */
package com.mitetix.nstation.model

/**
 * One row of the reward history (BenefitsReceivedActivity fills the fields from the server).
 */
class RewardItem {
    @JvmField var campaignId: Int = -1
    @JvmField var name: String = ""
    @JvmField var rewardPrice: Double = 0.0
    @JvmField var rewardMark: String = ""
    @JvmField var rewardDate: String = ""
    @JvmField var bm: Int = -1
}
