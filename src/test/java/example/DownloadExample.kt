/*
 * A manual Robolectric run, with no assertions, that downloads every URL in the comma-separated
 * "urls" system property into the folder named by "dir", two at a time, printing each event. It
 * pauses and resumes the first URL, waits until every URL has succeeded or failed, and prints each
 * task's info. It then deletes the first URL and queries it again.
 */
package example

import android.os.Looper
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.applog.AppLogContext
import com.bytedance.ttgame.module.download.DownloadService
import com.bytedance.ttgame.module.download.api.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Without a "urls" property getProperty returns null, and split then throws a
        // NullPointerException.
        val urls = System.getProperty("urls").split(",")
        val service = DownloadService()
        service.initDownloadMonitor(app, SdkConfig("example", app.packageName))
        AppLogContext.getInstance().serverDeviceId = "example-device"
        service.setDownlodingTaskCountMax(2)
        val ended = mutableSetOf<String>()
        // Each file is named after the last path segment of its URL.
        for (url in urls) service.startDownload(DownloadConfig(app, url, null, System.getProperty("dir"), url.substringAfterLast("/")), object : IDownloadListener {
            fun show(kind: String, result: DownloadResult) {
                println("$kind $url: $result")
                // Status 1 (failed) or 2 (succeeded) reported through onStartDownload marks the
                // URL as ended.
                if (kind == "start" && result.status in 1..2) ended += url
            }
            override fun onStartDownload(result: DownloadResult) = show("start", result)
            override fun onPauseDownload(result: DownloadResult) = show("pause", result)
            override fun onResumeDownload(result: DownloadResult) = show("resume", result)
            override fun onDeleteDownload(result: DownloadResult) = show("delete", result)
        })
        fun query(url: String) = println("query: ${service.queryDownloadInfo(url)}")
        fun waitUntil(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 120_000
            // Unlike the test's waitFor, a timeout here fails nothing; after 120 s the run simply
            // goes on.
            while (!condition() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
        val first = urls[0]
        // Stops waiting once bytes have arrived, the status is anything other than 1, or the query
        // returns null.
        waitUntil { service.queryDownloadInfo(first)?.run { curBytes > 0 || status != 1 } ?: true }
        service.pauseDownload(first)
        query(first)
        service.resumeDownload(first)
        waitUntil { ended.size == urls.size }
        urls.forEach(::query)
        service.deleteDownload(first)
        query(first)
    }
}
