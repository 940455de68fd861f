/*
 * Reads this app's package metadata: the version name sent with every request, and whether the
 * build counts as production, which decides the server URL in CommandToServerUtil.send.
 */
package com.peltavan.cfb.app.utils

import android.content.Context
import android.content.pm.PackageManager
import com.peltavan.cfb.app.Transaction
import com.peltavan.cfb.app.extensions.getTag

object Helper {
    private val TAG = Helper::class.getTag()

    fun getAppVersion(ctx: Context, tx: Transaction): String? {
        return try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // should never happen
            Logger.w(ctx, TAG, "failed to get app version", mapOf("errorNum" to 8, "err" to e), tx = tx)
            null
        }
    }

    fun isProductionVersion(ctx: Context, tx: Transaction): Boolean {
        return try {
            val installerName = ctx.packageManager.getInstallerPackageName(ctx.packageName)
            // An empty installer name counts as non-production; a null one throws on isEmpty, and
            // the catch turns that into false too.
            if (installerName.isEmpty()) {
                false
            } else {
                // An installed build whose versionName is exactly "beta" is still treated as
                // non-production.
                ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName != "beta"
            }
        } catch (e: Throwable) {
            false
        }
    }
}
