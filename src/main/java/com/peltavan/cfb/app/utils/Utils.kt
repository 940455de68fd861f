/*
 * Caches facts about the device and app, and reports live device state. Each getter fills a
 * private field on its first successful call and returns the cached value afterwards. getCountry
 * also starts a single geo request. It hands back the stored country, and the request's listener
 * updates both State and the cache when it succeeds. The screen and foreground checks query the
 * system on every call.
 */
package com.peltavan.cfb.app.utils

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.support.v4.content.ContextCompat

import com.peltavan.cfb.app.State
import com.peltavan.cfb.app.Transaction
import com.peltavan.cfb.app.extensions.getTag

import org.json.JSONObject

object Utils {

    private val TAG = Utils::class.getTag()
    /**
     * Mutable, so the geo endpoint can be changed at runtime; the request is sent to "$GEO_HOST/".
     */
    var GEO_HOST = "https://geo.example"

    private var mVer:String? = null
    private var mDeviceId:String? = null
    private var mPlayServicesVer:Long? = null
    private var mCountry:String? = null
    /**
     * Set before the request and never cleared, so at most one geo request is made per process,
     * even if that request fails.
     */
    private var mCountryFetching = false

    fun getDeviceID(context:Context):String? {
        return if (mDeviceId != null) {
            mDeviceId
        } else {
            // If ANDROID_ID comes back null, the cache stays null and the next call queries
            // Settings again.
            mDeviceId = Settings.Secure.getString(context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
            mDeviceId
        }
    }

    fun getAppVersion(context:Context):String? {
        if (mVer == null) {
            try {
                // On NameNotFoundException mVer stays null, so later calls try again.
                mVer = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return mVer
    }

    @Suppress("MagicNumber")
    fun getGooglePlayServicesVersion(context:Context):Long? {
        if (mPlayServicesVer == null) {
            try {
                val pInfo = context.packageManager.getPackageInfo("com.google.android.gms", 0)
                // API 28 and up provides the full long version code; older versions widen the int
                // versionCode instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    mPlayServicesVer = pInfo.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    mPlayServicesVer = pInfo.versionCode.toLong()
                }
            } catch (e:Throwable) {
                e.printStackTrace()
            }
        }
        return mPlayServicesVer
    }

    fun getCountry(context:Context, tx:Transaction):String? {
        if (mCountry == null && !mCountryFetching) {
            mCountryFetching = true
            // Seeds mCountry from the persisted State value, so a country can be returned whatever
            // the request's outcome.
            mCountry = State.getCountry(context)
            HttpReqUtil.jsonReq(
                context, "$GEO_HOST/", "GET", null,
                object: HttpReqUtil.ResponseListener {
                    override fun onResponse(e:Throwable?, response:JSONObject?, tx:Transaction) {
                        if (e != null) {
                            Logger.e(context, TAG, "Failed to fetch geo data", mapOf("err" to e), tx = tx)
                        } else {
                            val country = response?.getString("cc")
                            if (country != null) {
                                State.setCountry(context, country)
                                mCountry = country
                            }
                        }
                    }
                },
                tx = tx
            )
        }
        return mCountry
    }

    @Suppress("DEPRECATION")
    fun getIsScreenOn(context:Context): Boolean {
        val powerManager = ContextCompat.getSystemService(context, PowerManager::class.java)
        // Uses isInteractive on API 20 and up, and isScreenOn below that; either branch falls
        // through to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            if (powerManager!!.isInteractive) return true
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            if (powerManager!!.isScreenOn) return true
        }
        return false
    }


    fun getIsAppInForeground():Boolean {
        val appProcessInfo = ActivityManager.RunningAppProcessInfo()
        // Fills the object with the calling process's state; both foreground and visible
        // importance count as in the foreground.
        ActivityManager.getMyMemoryState(appProcessInfo)
        return appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }
}
