package com.mitetix.nstation.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 캠페인 상세 정보 모델 클래스
 * 리워드 작업 수행과 관련된 각종 정보를 담는 클래스
 * @param adType 캠페인 type
 * @param rewardType 리워드 타입
 * @param campId 캠페인 아이디
 * @param bmId 캠페인 아바타 아이디
 * @param bmCheck 캠페인 아바타 동작 체크값
 * @param name 캠페인 명
 * @param campaignPackage 캠페인 패키지명
 * @param joinDesc 캠페인 설명
 * @param rewardDesc 리워드 설명
 * @param cta 캠페인 cta값
 * @param rewardPrice 캠페인 리워드 가격
 * @param priceMark 캠페인 리워드 가격 표시 특기사항
 * @param nstKey 캠페인 노출, 참여 시 기록 키값
 * @param convFlag 캠페인 구매 여부
 * @param ctvs 캠페인 관련 상세이미지 리스트
 */
class Campaign2(
        val adType: Int,
        val rewardType: Int,
        val campId: Int,
        val bmId: Int,
        val bmCheck: Int,
        val name: String?,
        val campaignPackage: String?,
        val joinDesc: String?,
        val rewardDesc: String?,
        val cta: String?,
        val rewardPrice: Double,
        val priceMark: String?,
        val nstKey: String?,
        val convFlag: Int,
        val ctvs: ArrayList<CampImage>?,
        val browserType: Int,
        val retentionSec: Int,
        val retentionType: String?
): Parcelable {

    /**
     * Parcel has no field names, so these reads must follow exactly the order and types written in
     * writeToParcel. Moving or adding one field on only one side shifts every later value.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readDouble(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readArrayList(CampImage::class.java.classLoader) as ArrayList<CampImage>?,
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString()
    )

    /**
     * Keep this order in step with the Parcel constructor above: five ints, five strings, a
     * double, two strings, an int, the list, two ints, then a string.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(adType)
        dest.writeInt(rewardType)
        dest.writeInt(campId)
        dest.writeInt(bmId)
        dest.writeInt(bmCheck)
        dest.writeString(name)
        dest.writeString(campaignPackage)
        dest.writeString(joinDesc)
        dest.writeString(rewardDesc)
        dest.writeString(cta)
        dest.writeDouble(rewardPrice)
        dest.writeString(priceMark)
        dest.writeString(nstKey)
        dest.writeInt(convFlag)
        // This pairs with readArrayList in the constructor. A null list round-trips as null.
        dest.writeList(ctvs)
        dest.writeInt(browserType)
        dest.writeInt(retentionSec)
        dest.writeString(retentionType)
    }

    override fun toString(): String {
        return "adtype='" + adType +
                "'rewardtype='" + rewardType +
                "'campid='" + campId +
                "'bm='" + bmId +
                "'bmcheck='" + bmCheck +
                "', name='" + name +
                "', campaignPackage='" + campaignPackage +
                "', joindesc='" + joinDesc +
                "', rewarddesc='" + rewardDesc +
                "', cta='" + cta +
                "', rewardprice='" + rewardPrice +
                "', pricemark='" + priceMark +
                "', nstkey='" + nstKey +
                "', convflag='" + convFlag +
                "', ctv='" + ctvs + '\''
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Campaign2> = CampaignCreator()
    }
}
