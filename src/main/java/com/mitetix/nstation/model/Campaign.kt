/*
 * A plain mutable holder filled field by field. Numbers start at -1 or 0.0 and strings start
 * empty, but browserType starts at 1 and retentionSec at 30, so those values hold whenever a row
 * leaves them unset.
 */
package com.mitetix.nstation.model

/**
 * One campaign row of a /req response, as CampaignPresenter.parseCampaignRow reads it.
 */
class Campaign {
    var adType: Int = -1
    var rewardType: Int = -1
    var campId: Int = -1
    var bmId: Int = -1
    var bmCheck: Int = -1
    var name: String = ""
    var detailPage: Int = -1
    var campaignPackage: String = ""
    var joinDesc: String = ""
    var rewardDesc: String = ""
    var cta: String = ""
    var rewardPrice: Double = 0.0
    var priceMark: String = ""
    var cpsDcPrice: Int = -1
    var retentionType: String = ""
    var nstKey: String = ""
    var convFlag: Int = -1
    var orderSeq: Int = -1
    var browserType: Int = 1
    var retentionSec: Int = 30
    /**
     * Starts empty, yet the adapters bind ctvs[0], so a campaign they show needs at least one
     * creative.
     */
    var ctvs: ArrayList<CampImage> = ArrayList()
}
