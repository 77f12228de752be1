/*
 * Rebuilds a Campaign2 from a Parcel using its parcel constructor, and makes null-filled arrays
 * for the framework.
 */
package com.mitetix.nstation.model

import android.os.Parcel
import android.os.Parcelable

class CampaignCreator : Parcelable.Creator<Campaign2> {

    override fun createFromParcel(parcel: Parcel): Campaign2 {
        return Campaign2(parcel)
    }

    override fun newArray(size: Int): Array<Campaign2?> {
        return arrayOfNulls(size)
    }
}
