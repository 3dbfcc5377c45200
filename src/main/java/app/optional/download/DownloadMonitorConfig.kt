/*
 * Supplies the app, device and region details that DownloadMonitor adds to each monitor event;
 * getMonitorHosts may return null.
 */
package app.optional.download

import android.content.Context

interface DownloadMonitorConfig {

    fun getAppVersionCode(): Long

    fun getDeviceId(): String

    fun getAppId(): String

    fun getSdkName(): String

    fun getContext(): Context?

    fun getPackageName(): String

    fun isI18n(): Boolean

    fun getMonitorHosts(): Array<String>?
}
