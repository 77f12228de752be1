/*
 * Rebuilds a CampImage from a Parcel using its parcel constructor, and supplies null-filled arrays
 * of the requested size.
 */
package com.mitetix.nstation.model

import android.os.Parcel
import android.os.Parcelable

class CtvItemCreator : Parcelable.Creator<CampImage> {
    override fun createFromParcel(parcel: Parcel): CampImage {
        return CampImage(parcel)
    }

    override fun newArray(size: Int): Array<CampImage?> {
        return arrayOfNulls(size)
    }

}
