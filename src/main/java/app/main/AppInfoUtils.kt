/*
 * Reads this app's version code from PackageManager, giving 0 when the context is null or the
 * package is not found.
 */
package app.main

import android.content.Context
import android.content.pm.PackageManager

object AppInfoUtils {

    fun getAppVersionCode(context: Context?): Long = try {
        context?.run { packageManager.getPackageInfo(packageName, 0).longVersionCode } ?: 0
    } catch (e: PackageManager.NameNotFoundException) {
        0
    }
}
