/*
 * Holds one configuration list entry and makes it Parcelable so it can be passed through an
 * Android Parcel. writeToParcel and CREATOR.createFromParcel must handle the four fields in the
 * same order: descStr, config_key, showIconIndex, then locked.
 */
package com.branotra.smartcontrollerapp

import android.os.Parcel
import android.os.Parcelable

// *****************************************************************************
// BPWConfigListItems Class
//
// -----------------------------------------------------------------------------
// This Class is used to Handle Information in CFG Menu List
//
//
// *****************************************************************************
data class BPWConfigListItems(var descStr:String,val config_key:String,val showIconIndex:Int,var locked:Boolean) :Parcelable {

    override fun describeContents(): Int {
        return 0;
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // locked is written as a one-element boolean array rather than as a single value.
        var mBooleanArray = booleanArrayOf(locked)
        parcel.writeString(descStr)
        parcel.writeString(config_key)
        parcel.writeInt(showIconIndex)
        parcel.writeBooleanArray(mBooleanArray)

    }
    companion object{
        @JvmField
        val CREATOR = object :Parcelable.Creator<BPWConfigListItems>{
            override fun createFromParcel(parcel: Parcel): BPWConfigListItems {
                var mBooleanArray = booleanArrayOf(false)
                var descStr:String? = null
                var configKey:String? = null
                var showIconIndex :Int = 0
                var locked :Boolean = false;
                // Read in the same order as writeToParcel
                descStr = parcel.readString()
                configKey = parcel.readString()
                showIconIndex = parcel.readInt()
                // readBooleanArray requires the target array to match the written length, so
                // mBooleanArray must keep exactly one element; any other size throws.
                parcel.readBooleanArray(mBooleanArray)
                locked = mBooleanArray[0]

                // Both strings were written non-null by writeToParcel, so the !! checks fail only
                // on a parcel laid out differently.
                return BPWConfigListItems(descStr!!,configKey!!,showIconIndex,locked)
            }

            override fun newArray(size: Int): Array<BPWConfigListItems?> {
                return arrayOfNulls(size)
            }

        }
    }

}
