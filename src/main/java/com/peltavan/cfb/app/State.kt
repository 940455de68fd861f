package com.peltavan.cfb.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.peltavan.cfb.app.extensions.getTag

/**
 * Preferences wrapper. Most keys live in the "MY_PREFS" file. Unsent-log values use a separate
 * "Logs" file.
 */
object State {

    private const val DEFAULT_PREFS_NAME = "MY_PREFS"
    private val TAG = State::class.getTag()

    //user preferences
    fun getUserId(context: Context) = loadPref(context, "oauthUserId")
    fun setUserId(context: Context, value: String?) = savePref(context, "oauthUserId", value)

    fun getIdToken(context: Context) = loadPref(context, "oauthToken")
    fun setIdToken(context: Context, value: String?) = savePref(context, "oauthToken", value)

    fun getGCMRegId(context: Context) = loadPref(context, "gcmRegId")
    fun setGCMRegId(context: Context, value: String?) = savePref(context, "gcmRegId", value)

    fun getEmail(context: Context) = loadPref(context, "email")
    fun setEmail(context: Context, value: String?) = savePref(context, "email", value)

    fun getVToken(context: Context) = loadPref(context, "vToken")
    fun setVToken(context: Context, value: String?) = savePref(context, "vToken", value)

    fun getCountry(context: Context) = loadPref(context, "country")
    fun setCountry(context: Context, value: String?) = savePref(context, "country", value)

    /**
     * Never null in practice: a missing key reads as 0, and setting null throws
     * NullPointerException.
     */
    fun getLogRecordNum(context: Context): Int? = loadPrefInt(context, "logRecordNum")
    fun setLogRecordNum(context: Context, value: Int?) = savePrefInt(context, "logRecordNum", value)

    fun getStartedCalls(context: Context): Int? = loadPrefInt(context, "PROP_STARTED_CALLS")
    fun setStartedCalls(context: Context, value: Int?) = savePrefInt(context, "PROP_STARTED_CALLS", value)

    fun getFinishedCalls(context: Context): Int? = loadPrefInt(context, "PROP_FINISHED_CALLS")
    fun setFinishedCalls(context: Context, value: Int?) = savePrefInt(context, "PROP_FINISHED_CALLS", value)

    /**
     * Reads 0 until set, which CFBApplication treats as first run.
     */
    fun getFirstRunMS(context: Context): Long? = loadPrefLong(context, "firstRunMS")
    fun setFirstRunMS(context: Context, value: Long?) = savePrefLong(context, "firstRunMS",value)

    fun getDontAskForRating(context: Context) = loadPref(context, "PROP_DONT_ASK_FOR_RATING")
    fun setDontAskForRating(context: Context, value: String?) = savePref(context, "PROP_DONT_ASK_FOR_RATING", value)

    /**
     * Reads false when never set.
     */
    fun getHasBrowserClient(context: Context): Boolean? = loadPrefBoolean(context, "hasBrowserClient")
    fun setHasBrowserClient(context: Context, value: Boolean?) = savePrefBoolean(context, "hasBrowserClient", value)

    /**
     * One slot per request code, e.g. requestCode 7 uses key "tx_7".
     */
    fun getSerTx(context: Context, requestCode: Int)  = loadPref(context, "tx_${requestCode}")
    fun setSerTx(context: Context, requestCode: Int, value: String?) = savePref(context,  "tx_${requestCode}", value)

    /**
     * Kept in the "Logs" file, apart from the other preferences.
     */
    fun getUnsentLogsStr(context: Context) = loadPref(context, "unsentLogsStr", "Logs")
    fun setUnsentLogsStr(context: Context, value: String?) = savePref(context, "unsentLogsStr", value, "Logs")

    fun getUnsentLogsCount(context: Context): Int? = loadPrefInt(context, "unsentLogsCount", "Logs")
    fun setUnsentLogsCount(context: Context, value: Int?) = savePrefInt(context, "unsentLogsCount", value, "Logs")

    /** Editors are cached per preferences file */
    private val mEditors = mutableMapOf<String, SharedPreferences.Editor>()
    /**
     * Each file's editor is created once, under a lock on State, and reused for every later write
     * to that file.
     */
    private fun getEditor(context: Context, file: String) : SharedPreferences.Editor {
        synchronized(this) {
            return mEditors[file] ?: run {
                val editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
                mEditors[file] = editor
                return editor
            }
        }
    }

    /**
     * Passing null removes the key. Transaction.load relies on this to clear a consumed
     * transaction.
     */
    private fun savePref(context: Context, itemName: String,
                         itemValue: String?, file: String = DEFAULT_PREFS_NAME) {
        Log.i(TAG, "saving $itemName : $itemValue")
        val editor = getEditor(context, file)
        // apply updates memory at once and writes to disk in the background.
        editor.putString(itemName, itemValue)
            .apply()
    }

    /**
     * The value must not be null: !! throws NullPointerException. The Long and Boolean variants
     * behave the same.
     */
    private fun savePrefInt(context: Context, itemName: String, itemValue: Int?,
                         file: String = DEFAULT_PREFS_NAME) {
        Log.i(TAG, "saving $itemName : $itemValue")
        val editor = getEditor(context, file)
        editor.putInt(itemName, itemValue!!)
            .apply()
    }

    private fun savePrefLong(context: Context, itemName: String, itemValue: Long?,
                         file: String = DEFAULT_PREFS_NAME) {
        Log.i(TAG, "saving $itemName : $itemValue")
        val editor = getEditor(context, file)
        editor.putLong(itemName, itemValue!!)
            .apply()
    }

    private fun savePrefBoolean(context: Context, itemName: String, itemValue: Boolean?,
                         file: String = DEFAULT_PREFS_NAME) {
        Log.i(TAG, "saving $itemName : $itemValue")
        val editor = getEditor(context, file)
        editor.putBoolean(itemName, itemValue!!)
            .apply()
    }

    /**
     * Returns null when the key is absent.
     */
    private fun loadPref(context: Context, itemName: String, file: String = DEFAULT_PREFS_NAME) : String? {
        val prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE)
        val itemValue = prefs.getString(itemName, null)

        Log.i(TAG, "loaded $itemName : $itemValue")
        return itemValue
    }

    /**
     * Absent keys read as 0, so an unset key and a stored 0 look the same.
     */
    private fun loadPrefInt(context: Context, itemName: String, file: String = DEFAULT_PREFS_NAME) : Int {
        val prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE)
        val itemValue = prefs.getInt(itemName, 0)
        Log.i(TAG, "loaded $itemName : $itemValue")
        return itemValue
    }

    private fun loadPrefLong(context: Context, itemName: String, file: String = DEFAULT_PREFS_NAME) : Long {
        val prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE)
        val itemValue = prefs.getLong(itemName, 0)
        Log.i(TAG, "loaded $itemName : $itemValue")
        return itemValue
    }

    private fun loadPrefBoolean(context: Context, itemName: String, file: String = DEFAULT_PREFS_NAME) : Boolean {
        val prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE)
        val itemValue = prefs.getBoolean(itemName, false)
        Log.i(TAG, "loaded $itemName : $itemValue")
        return itemValue
    }
}
