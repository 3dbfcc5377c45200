/*
 * One shared instance, reached through getInstance, receives the downloader's monitor events and
 * logs each under TAG as a single JSON line, adding fields from the config given to setConfig.
 */
package app.optional.download

import android.util.Log
import com.ss.android.socialbase.downloader.depend.IDownloadMonitorListener
import org.json.JSONArray
import org.json.JSONObject

/** Logs each monitor event with the config's fields; drops it without a config. */
class DownloadMonitor private constructor() : IDownloadMonitorListener {

    @Volatile
    private var config: DownloadMonitorConfig? = null

    fun setConfig(config: DownloadMonitorConfig) {
        this.config = config
    }

    override fun onMonitorEvent(scene: String, event: JSONObject) {
        // Reads the volatile field once into a local, so one event uses a single config even if
        // setConfig runs at the same time.
        val config = config ?: return
        event.put("scene", scene).put("app_id", config.getAppId()).put("device_id", config.getDeviceId())
            .put("app_version_code", config.getAppVersionCode()).put("package_name", config.getPackageName())
            .put("sdk_name", config.getSdkName()).put("i18n", config.isI18n())
        // monitor_hosts is added only when the config returns hosts; a null array leaves the key
        // out.
        config.getMonitorHosts()?.let { event.put("monitor_hosts", JSONArray(it.asList())) }
        Log.i(TAG, event.toString())
    }

    companion object {
        const val TAG = "DownloadMonitor"

        private val instance = DownloadMonitor()

        fun getInstance() = instance
    }
}
