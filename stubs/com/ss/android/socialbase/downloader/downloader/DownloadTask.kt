// Stand-in for the downloader library's task builder.
package com.ss.android.socialbase.downloader.downloader

import android.os.Handler
import android.os.Looper
import com.ss.android.socialbase.downloader.depend.IDownloadTaskListener
import com.ss.android.socialbase.downloader.model.DownloadInfo
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** Tries the main URL, then each backup, each up to 1 + retryCount times, on a background thread. */
class DownloadTask internal constructor(private val downloader: Downloader) {
    internal val info = DownloadInfo()
    private var backUpUrls = emptyList<String>()
    private var md5: String? = null
    private var interval = 0
    private var retryCount = 0
    private var listener: IDownloadTaskListener? = null
    private var scene = ""
    private var needMonitor = false
    private var thread: Thread? = null

    @Volatile private var connection: HttpURLConnection? = null
    private val handler = Handler(Looper.getMainLooper())
    private val file get() = File(info.savePath, info.name)

    fun url(url: String) = apply { info.url = url }

    fun backUpUrls(urls: List<String>?) = apply { backUpUrls = urls.orEmpty() }

    fun name(name: String) = apply { info.name = name }

    fun savePath(savePath: String) = apply { info.savePath = savePath }

    fun md5(md5: String) = apply { this.md5 = md5 }

    fun minProgressTimeMsInterval(interval: Int) = apply { this.interval = interval }

    fun retryCount(retryCount: Int) = apply { this.retryCount = retryCount }

    fun mainThreadListener(listener: IDownloadTaskListener) = apply { this.listener = listener }

    fun monitorScene(scene: String) = apply { this.scene = scene }

    fun needSDKMonitor(needMonitor: Boolean) = apply { this.needMonitor = needMonitor }

    fun download() = downloader.start(this)

    internal fun start() {
        thread?.join()
        info.status = DownloadInfo.RUNNING
        post { it.onProgress(info) }
        thread = Thread(::run).apply { start() }
    }

    internal fun pause() {
        if (!stop(DownloadInfo.PAUSED)) return
        connection?.disconnect()
        post { it.onPause(info) }
    }

    internal fun cancel() {
        val live = synchronized(this) {
            (info.isDownloadingStatus || info.status == DownloadInfo.PAUSED).also { info.status = DownloadInfo.CANCELED }
        }
        connection?.disconnect()
        thread?.join()
        file.delete()
        if (live) post { it.onCancel(info) }
    }

    @Synchronized
    private fun stop(status: Int): Boolean {
        if (!info.isDownloadingStatus) return false
        info.status = status
        return true
    }

    private fun run() {
        var error: Exception? = IOException("No URL")
        for (url in listOf(info.url) + backUpUrls) repeat(retryCount + 1) {
            if (error != null && info.isDownloadingStatus) error = try {
                fetch(url)
                null
            } catch (e: IOException) {
                e
            }
        }
        if (error == null && md5 != null && info.isDownloadingStatus) {
            val digest = MessageDigest.getInstance("MD5")
            file.forEachBlock { buffer, count -> digest.update(buffer, 0, count) }
            if (!md5.equals(digest.digest().joinToString("") { "%02x".format(it) }, true)) error = IOException("MD5 mismatch")
        }
        val failure = error
        if (!stop(if (failure == null) DownloadInfo.SUCCESSFUL else DownloadInfo.FAILED)) return
        monitor("end", "monitor_download_io")
        post { if (failure == null) it.onSuccess(info) else it.onFailed(info, failure) }
    }

    private fun fetch(url: String) {
        val conn = URL(url).openConnection() as HttpURLConnection
        connection = conn
        if (!info.isDownloadingStatus) return
        if (info.curBytes > 0) conn.setRequestProperty("Range", "bytes=${info.curBytes}-")
        val code = conn.responseCode
        if (code != 200 && code != 206) throw IOException("HTTP $code from $url")
        if (code == 200) info.curBytes = 0
        info.connectionUrl = url
        info.totalBytes = conn.contentLengthLong.let { if (it < 0) -1 else info.curBytes + it }
        monitor("connect", "monitor_download_connect")
        File(info.savePath).mkdirs()
        conn.inputStream.use { input ->
            FileOutputStream(file, code == 206).use { output ->
                val buffer = ByteArray(8192)
                var reported = 0L
                while (info.isDownloadingStatus) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                    info.curBytes += count
                    if (System.currentTimeMillis() - reported < interval) continue
                    reported = System.currentTimeMillis()
                    post { it.onProgress(info) }
                }
            }
        }
    }

    private fun monitor(event: String, setting: String) {
        val builder = downloader.builder ?: return
        if (!needMonitor || builder.settings?.get()?.optInt(setting) != 1) return
        builder.monitorListener?.onMonitorEvent(scene, JSONObject().put("event", event).put("url", info.connectionUrl)
            .put("status", info.status).put("cur_bytes", info.curBytes).put("total_bytes", info.totalBytes))
    }

    private fun post(call: (IDownloadTaskListener) -> Unit) {
        val listener = listener ?: return
        handler.post { call(listener) }
    }
}
