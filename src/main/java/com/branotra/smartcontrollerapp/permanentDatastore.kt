package com.branotra.smartcontrollerapp

import android.content.Context
import android.content.SharedPreferences

/**
 * Item i lives in its own preference file "deviceinfo" + i, with keys "name" and "macaddr". Items
 * run from 0 without gaps, and the first slot with both values empty ends the list.
 */
class permanentDatastore {
    /**
     * -1 means unknown; every write or delete resets it so the next count rescans.
     */
    var data_count_cache = -1

    fun getSavedPowerpackListItem(context: Context,index: Int):Array<String>
    {
        val sp_deviceinfo = context.getSharedPreferences("deviceinfo"+index.toString(),Context.MODE_PRIVATE)
        val name = sp_deviceinfo.getString("name","")
        val macaddr = sp_deviceinfo.getString("macaddr","")
        val retdataarray = arrayOf(name,macaddr)
        return retdataarray
    }

    fun setSavedPowerpackListItem(context: Context,name: String,macaddr: String)
    {
        // Appends at the current count, e.g. with items 0..2 stored the new one goes to
        // deviceinfo3.
        setSavedPowerpackListItem(context, getSavedItemCount(context),name,macaddr)
    }

    fun setSavedPowerpackListItem(context: Context,index: Int, name: String,macaddr: String)
    {
        val sp_deviceinfo = context.getSharedPreferences("deviceinfo"+index.toString(),Context.MODE_PRIVATE)
        val editor = sp_deviceinfo.edit()
        editor.putString("name",name)
        editor.putString("macaddr",macaddr)
        editor.apply()
        editor.commit()
        data_count_cache=-1 //Reset the count cache
    }

    fun editSavedPowerpackListItem(context: Context,index: Int, name: String,macaddr: String)
    {
        val read_data = getSavedPowerpackListItem(context,index)
        // Empty slots are never filled here, so this cannot append.
        if(read_data[0]!="" || read_data[1]!="") //If index exists
        {
            if(read_data[0]!=name || read_data[1]!=macaddr)  //Does oldname or oldmac not match new? then update
            {
                setSavedPowerpackListItem(context,index,name,macaddr)
            }
        }
    }

    fun editSavedPowerpackListItem(context: Context, name: String,macaddr: String)
    {
        // The match is by MAC, so in practice only the name can change.
        val index = searchSavedPowerpackListItem(context, macaddr) //Call search by MAC address
        if(index!=-1) //Does a record with the save MAC address exist?
        {
            //Send updated name and mac to the with edit
            editSavedPowerpackListItem(context, index, name, macaddr)
        }
    }

    /**
     * Each slot after index moves down by one: deleting 1 of 0..3 copies 2 to 1, then 3 to 2, and
     * clears 3. Recursion depth equals the number of items after index.
     */
    fun deleteSavedPowerpackListItem(context: Context,index: Int)
    {
        val sp_deviceinfo = context.getSharedPreferences("deviceinfo"+index.toString(),Context.MODE_PRIVATE)
        val editor = sp_deviceinfo.edit()
        editor.clear().commit()
        data_count_cache=-1 //Reset the count cache
        //Read the next item
        val read_data = getSavedPowerpackListItem(context, index+1)
        if(read_data[0]!="" || read_data[1]!="") //If index is not empty then copy next item forward and delete the copied item
        {
            //Copy item to index
            setSavedPowerpackListItem(context,index,read_data[0],read_data[1])
            //Delete the copied item
            deleteSavedPowerpackListItem(context,index+1)
        }

    }

    fun deleteSavedPowerpackListItem(context: Context,macaddr: String)
    {
        val index = searchSavedPowerpackListItem(context, macaddr) //Call search by MAC address
        if(index!=-1) //Does a record with the save MAC address exist?
        {
            //Call delete by index
            deleteSavedPowerpackListItem(context,index)
        }
    }

    fun searchSavedPowerpackListItem(context: Context,macaddr:String):Int
    {
        var x =0
        var returnindex= -1
        var running = true
        do
        {
            //Read the item
            val read_data = getSavedPowerpackListItem(context, x)
            if(read_data[0]=="" && read_data[1]=="") //Stop searching end of list reached
            {
                // A miss scans to the end of the list, so the count is cached as a side effect.
                data_count_cache=x
                running=false
            }
            else if(read_data[1]==macaddr) //Does the macaddresses match?
            {
                returnindex=x //Save match index
                running=false //Stop Searching
            }
            x++
        }while(running)
        return returnindex
    }

    fun getSavedItemCount(context: Context):Int
    {
        //Has cache count been set?
        if(data_count_cache==-1) {
            var x = 0
            var running = true
            do {
                //Read the item
                val read_data = getSavedPowerpackListItem(context, x)
                if (read_data[0] == "" && read_data[1] == "") //Stop searching end of list reached
                {
                    data_count_cache = x
                    return x
                }
                x++
            } while (running)
            return x
        }
        else
        {
            //Return cached count
            return data_count_cache
        }
    }

    fun getSavedMultiControlModeStatus(context: Context):Boolean
    {
        val sp_appconfig = context.getSharedPreferences("appconfig",Context.MODE_PRIVATE)
        // False when never set.
        return sp_appconfig.getBoolean("MultiControlMode",false)
    }

    fun setSavedMultiControlModeStatus(context: Context, stat:Boolean)
    {
        val sp_appconfig = context.getSharedPreferences("appconfig",Context.MODE_PRIVATE)
        val editor = sp_appconfig.edit()
        editor.putBoolean("MultiControlMode",stat)
        editor.commit()
    }
}
