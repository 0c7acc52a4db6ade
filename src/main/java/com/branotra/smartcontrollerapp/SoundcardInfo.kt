/*
 * Loads a JSON array of sound card entries from an app asset once, at construction, and answers
 * string lookups for one selected entry. setSoundCardName selects the entry. It strips trailing
 * control characters from the name, finds the entry whose nameKey matches, and stores that entry's
 * language-specific object and its edmmode value. readSoundCardInfo maps an info ID to a key in
 * that object, and readEdmUsage returns the mode. Until an entry is selected, they return an empty
 * string and -1.
 */
package com.branotra.smartcontrollerapp

import android.content.Context
import android.util.Log
import java.io.InputStreamReader
import kotlin.io.readText
import org.json.JSONArray
import org.json.JSONObject

class SoundcardInfo(context: Context) {

    // ====================================================================
    companion object {

        private const val DEBUGMODE : Boolean  = true

        private const val LogTAG = "SoundcardInfo"

        const val SOUNDCARDINFO_ASSETVALUE = "soundcardinfo.json"

        /**
         * These are the info IDs accepted by readSoundCardInfo; any other ID returns an empty
         * string.
         */
        const val  SOUNDCARDINFO_INFOID_NAME             = 0x130001

        const val  SOUNDCARDINFO_INFOID_NAME_BACKGROUND = 0x130006
        const val  SOUNDCARDINFO_INFOID_NAME_FONTCOLOR  = 0x130007

        const val  SOUNDCARDINFO_INFOID_WHISTLE1         = 0x130011
        const val  SOUNDCARDINFO_INFOID_WHISTLE2         = 0x130012
        const val  SOUNDCARDINFO_INFOID_WHISTLE3         = 0x130013

        const val  SOUNDCARDINFO_INFOID_FUNCTION1        = 0x130021
        const val  SOUNDCARDINFO_INFOID_FUNCTION2        = 0x130022
        const val  SOUNDCARDINFO_INFOID_FUNCTION3        = 0x130023
        const val  SOUNDCARDINFO_INFOID_FUNCTION4        = 0x130024
        const val  SOUNDCARDINFO_INFOID_FUNCTION5        = 0x130025
        const val  SOUNDCARDINFO_INFOID_FUNCTION6        = 0x130026


        const val  SOUNDCARD_NAME_KEY_BOX_UNCONNECTED    = "noSoundBox"
        /**
         * This is the nameKey of the fallback entry that setSoundCardName selects when nothing
         * else matches.
         */
        const val  SOUNDCARD_NAME_KEY_CARD_UNKNOWN       = "new"
        const val  SOUNDCARD_NAME_KEY_CARD_NULL          = "null"

        private const val  SOUNDCARD_JSON_NAME_KEY            = "title"

        private const val  SOUNDCARD_JSON_NAME_BACKGROUND     = "title_background"
        private const val  SOUNDCARD_JSON_NAME_FONTCOLOR      = "title_fontcolor"

        private const val  SOUNDCARD_JSON_WHISTLE1_KEY        = "f1-1"
        private const val  SOUNDCARD_JSON_WHISTLE2_KEY        = "f1-2"
        private const val  SOUNDCARD_JSON_WHISTLE3_KEY        = "f1-3"

        private const val  SOUNDCARD_JSON_FUNCTION1_KEY       = "f1"
        private const val  SOUNDCARD_JSON_FUNCTION2_KEY       = "f2"
        private const val  SOUNDCARD_JSON_FUNCTION3_KEY       = "f3"
        private const val  SOUNDCARD_JSON_FUNCTION4_KEY       = "f4"
        private const val  SOUNDCARD_JSON_FUNCTION5_KEY       = "f5"
        private const val  SOUNDCARD_JSON_FUNCTION6_KEY       = "f6"

    }

    // ====================================================================
    val appcontext = context
    val jsondata:JSONArray
    var json_toplevelname: String = ""
    /**
     * It is assigned for every entry scanned, so it belongs to the selected card only when the
     * loop returns on a match.
     */
    var  card_edm_stat:Int = 0
    var card_str_json: JSONObject? = null


    // ====================================================================
    init {
        // The asset is parsed once; construction throws JSONException unless the asset's top level
        // is a JSON array.
        jsondata = JSONArray(SoundcardInfo@ this.readAssetTextData(SOUNDCARDINFO_ASSETVALUE))
    }

    // ====================================================================
    fun setSoundCardName( nameString:String ) {
        // 文字列末尾の不要なControl Char(00〜1F)を削除

        var removeLength = 0

        val byteArray = nameString.toByteArray(Charsets.UTF_8)

        // The count is taken over UTF-8 bytes. Bytes 0x00-0x1F occur in UTF-8 only as one-byte
        // characters, so the byte count equals the number of characters to cut. For "abc" followed
        // by NUL and newline, the result is 2 and the name becomes "abc".
        removeLength = chkRemoveBackByteLength(byteArray)

        Log.d("SoundcardInfo.setSoundCardName","removeLength=" + removeLength)
        if (removeLength > 0) {
            val temp_name = nameString.substring(0, (nameString.length - removeLength))
            // Kotlin's trim() removes only whitespace, so characters such as NUL have to be cut
            // off by length first.
            json_toplevelname = temp_name.trim()
        }
        else {
            json_toplevelname = nameString.trim()
        }
        Log.d("SoundcardInfo.setSoundCardName","json_toplevelname=" + json_toplevelname)

        // The prefix comes from a string resource, so the active locale decides which per-language
        // array of each entry is read.
        val lang_id = appcontext.getString(R.string.soundcard_info_language_prefix)

        Log.d("SoundcardInfo.setSoundCardName","jsondata=" + jsondata.toString())
        for( i in 0..jsondata.length()-1)
        {
            val carddata = jsondata.getJSONObject(i)
            Log.d("SoundcardInfo.setSoundCardName","carddata=" + carddata.toString())

            val name : String  = carddata.getString("nameKey")

            card_edm_stat = carddata.getInt("edmmode")

            if( name == json_toplevelname ) {
                // Only the first object in the language array is used, and a missing array for
                // this language throws JSONException.
                card_str_json = carddata.getJSONArray(lang_id).getJSONObject(0)
                Log.d("SoundcardInfo.setSoundCardName","card_str_json" + card_str_json)
                return
            }
        }

        // Unknown cards fall back to the "new" entry
        if(nameString != SOUNDCARD_NAME_KEY_CARD_UNKNOWN) {
            // The guard tests the raw argument, so the fallback recurses at most once. If no entry
            // is named "new" either, card_str_json keeps its earlier value.
            setSoundCardName(SOUNDCARD_NAME_KEY_CARD_UNKNOWN)
        }
    }

    // ====================================================================
    fun readEdmUsage(): Int {
        if( card_str_json == null) {
            return -1
        }
        else {
            return card_edm_stat
        }
    }

    // ====================================================================
    fun readSoundCardInfo( infoID : Int) : String {
        if( card_str_json == null) {
            return ""
        }

        var str_key : String

        when( infoID ) {
            SOUNDCARDINFO_INFOID_NAME ->              { str_key = SOUNDCARD_JSON_NAME_KEY }
            SOUNDCARDINFO_INFOID_NAME_BACKGROUND ->   { str_key = SOUNDCARD_JSON_NAME_BACKGROUND }
            SOUNDCARDINFO_INFOID_NAME_FONTCOLOR ->    { str_key = SOUNDCARD_JSON_NAME_FONTCOLOR }
            SOUNDCARDINFO_INFOID_WHISTLE1 ->          { str_key = SOUNDCARD_JSON_WHISTLE1_KEY }
            SOUNDCARDINFO_INFOID_WHISTLE2 ->          { str_key = SOUNDCARD_JSON_WHISTLE2_KEY }
            SOUNDCARDINFO_INFOID_WHISTLE3 ->          { str_key = SOUNDCARD_JSON_WHISTLE3_KEY }
            SOUNDCARDINFO_INFOID_FUNCTION1 ->         { str_key = SOUNDCARD_JSON_FUNCTION1_KEY }
            SOUNDCARDINFO_INFOID_FUNCTION2 ->         { str_key = SOUNDCARD_JSON_FUNCTION2_KEY }
            SOUNDCARDINFO_INFOID_FUNCTION3 ->         { str_key = SOUNDCARD_JSON_FUNCTION3_KEY }
            SOUNDCARDINFO_INFOID_FUNCTION4 ->         { str_key = SOUNDCARD_JSON_FUNCTION4_KEY }
            SOUNDCARDINFO_INFOID_FUNCTION5 ->         { str_key = SOUNDCARD_JSON_FUNCTION5_KEY }
            SOUNDCARDINFO_INFOID_FUNCTION6 ->         { str_key = SOUNDCARD_JSON_FUNCTION6_KEY }
            else -> {
                return ""
            }
        }
        // getString throws JSONException when the selected entry lacks this key, rather than
        // returning an empty string.
        return card_str_json!!.getString(str_key)
    }

    // ==============================================================
    private fun readAssetTextData(filename: String): String {
        // local file read
        val inputstream = appcontext.assets.open(filename)
        val buff = InputStreamReader(inputstream)

        var str_data = ""
        var buff_str: String

        // readText consumes the whole reader, so the first pass appends the content plus one
        // newline and the second pass returns an empty string and ends the loop. An empty asset
        // therefore yields an empty result.
        while (true) {
            buff_str = buff.readText()
            if (buff_str != "") {
                str_data = str_data + buff_str + "\n"
            } else {
                break
            }
        }
        inputstream.close()
        buff.close()
        return  str_data
    }

    // ==============================================================
    // 行末に続くControl Char(0x00-0x1F)の数を取得
    fun chkRemoveBackByteLength(data: ByteArray) :Int {
        var byte_length : Int = 0

        // Any byte outside 0x00-0x1F resets the count, so only the final run is counted. Bytes of
        // multibyte characters are negative as signed values and also reset it. For example, 41 00
        // 42 0A gives 1.
        for( i in data.indices ) {

            if(data[i] >= 0 && data[i] < 0x20) {
                byte_length++
            } else {
                byte_length = 0
            }
        }
        return byte_length
    }
}
