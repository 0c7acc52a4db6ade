/*
 * Passes a tab's settings (an Int type, a toolbar flag and three strings) between Android
 * components by writing them to a Parcel and rebuilding them through CREATOR in the same field
 * order.
 */
package com.branotra.smartcontrollerapp

import android.os.Parcel
import android.os.Parcelable

data class TabInformations(
        var type: Int,
        var hideToolbar: Boolean,
        var data1: String,
        var data2: String,
        var data3: String = ""): Parcelable{

    companion object {

        const val TAB_INFO_TYPE_APP_INFO = "GI_APPINFO"
        const val TAB_INFO_TYPE_HELP_MENU = "GI_HELP"
        const val TAB_INFO_TYPE_BPW_CONFIG = "GI_BPWCONFIG"
        const val TAB_INFO_TYPE_DEVICESELECTOR: Int = 0x3F000011
        const val TAB_INFO_TYPE_GENERAL_INFO: Int = 0x3F000021

        const val TAB_INFO_TYPE_TRAINCONTROLLER_00: Int = 0x3F001000
        const val TAB_INFO_TYPE_TRAINCONTROLLER_01: Int = 0x3F001001

        @JvmField
        val CREATOR = object : Parcelable.Creator<TabInformations> {
            override fun createFromParcel(parcel: Parcel): TabInformations {
                return TabInformations(
                    parcel.readInt(),
                    parcel.readSerializable() as Boolean,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<TabInformations?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
        parcel.writeSerializable(hideToolbar)
        parcel.writeString(data1)
        parcel.writeString(data2)
        // data3 is written even when it keeps its empty default, so the reader can always expect
        // three strings.
        parcel.writeString(data3)
    }
}
