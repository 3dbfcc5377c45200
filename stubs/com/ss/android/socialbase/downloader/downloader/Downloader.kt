// Stand-in for the downloader library and its init options.
package com.ss.android.socialbase.downloader.downloader

import android.content.Context
import com.ss.android.socialbase.downloader.depend.IDownloadMonitorListener
import com.ss.android.socialbase.downloader.depend.IDownloadSettings
import com.ss.android.socialbase.downloader.model.DownloadInfo
import java.util.concurrent.ConcurrentHashMap

class Downloader private constructor() {
    private val ids = HashMap<Pair<String, String>, Int>()
    private val tasks = ConcurrentHashMap<Int, DownloadTask>()
    internal var builder: DownloaderBuilder? = null

    @Synchronized
    fun getDownloadId(url: String, savePath: String) = ids.getOrPut(url to savePath) { ids.size + 1 }

    fun getDownloadInfo(id: Int) = tasks[id]?.info

    fun getDownloadInfo(url: String, savePath: String) = getDownloadInfo(getDownloadId(url, savePath))

    fun getStatus(id: Int) = tasks[id]?.info?.status ?: 0

    fun canResume(id: Int) = getStatus(id).let { it == DownloadInfo.PAUSED || it == DownloadInfo.FAILED }

    /** No size is recommended here: every task downloads as if forced. */
    fun forceDownloadIngoreRecommendSize(id: Int) {
    }

    fun pause(id: Int) = tasks[id]?.pause()

    fun resume(id: Int) = tasks[id]?.takeIf { canResume(id) }?.start()

    fun cancel(id: Int) = tasks[id]?.cancel()

    internal fun start(task: DownloadTask): Int {
        val id = getDownloadId(task.info.url, task.info.savePath)
        tasks[id] = task
        task.start()
        return id
    }

    companion object {
        private val instance = Downloader()

        fun init(builder: DownloaderBuilder) {
            instance.builder = builder
        }

        fun getInstance(context: Context?) = instance

        fun with(context: Context?) = DownloadTask(instance)
    }
}

class DownloaderBuilder(context: Context?) {
    internal var monitorListener: IDownloadMonitorListener? = null
    internal var settings: IDownloadSettings? = null

    fun downloadMonitorListener(listener: IDownloadMonitorListener) = apply { monitorListener = listener }

    fun downloadSetting(settings: IDownloadSettings) = apply { this.settings = settings }
}
