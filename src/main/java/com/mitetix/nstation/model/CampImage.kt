/*
 * Holds one creative of a campaign, its id and four nullable urls, and makes it Parcelable.
 * writeToParcel and the Parcel constructor form a pair that must keep the same field order.
 * CREATOR is the entry point Android uses to rebuild instances from a Parcel.
 */
package com.mitetix.nstation.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 캠페인 광고소재 (ctv) 정보
 * @param ctvId 광고소재 아이디
 * @param nativeUrl 네이티브 이미지 url
 * @param iconUrl 아이콘 이미지 url
 * @param viewUrl 상세 이미지 url
 * @param impUrl 노출 보고 url
 */
class CampImage(
        val ctvId: Int,
        val nativeUrl: String?,
        val iconUrl: String?,
        val viewUrl: String?,
        val impUrl: String?
): Parcelable {

    /**
     * Reads in the order writeToParcel writes: the id, then the four urls.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
    )

    /**
     * A field added or reordered here must change the Parcel constructor the same way, or every
     * later read gets the wrong value.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(ctvId)
        dest.writeString(nativeUrl)
        dest.writeString(iconUrl)
        dest.writeString(viewUrl)
        dest.writeString(impUrl)
    }

    /**
     * Zero: the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CampImage> = CtvItemCreator()
    }
}
