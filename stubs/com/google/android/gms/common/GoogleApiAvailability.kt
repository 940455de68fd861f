// Stand-in for Google Play services' availability check (Play services is a program on the device and
// is not rebuilt here): it is there when the device has its package installed.
package com.google.android.gms.common

import android.content.Context
import android.content.pm.PackageManager

class GoogleApiAvailability private constructor() {
    companion object {
        private val INSTANCE = GoogleApiAvailability()
        @JvmStatic fun getInstance() = INSTANCE
    }

    /**
     * Gives only SUCCESS or SERVICE_MISSING; the real check also reports outdated or disabled Play
     * services.
     */
    fun isGooglePlayServicesAvailable(context: Context): Int = try {
        context.packageManager.getPackageInfo("com.google.android.gms", 0)
        ConnectionResult.SUCCESS
    } catch (e: PackageManager.NameNotFoundException) {
        ConnectionResult.SERVICE_MISSING
    }
}
