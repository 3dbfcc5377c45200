// Stand-in for the downloader library's settings and listener types.
package com.ss.android.socialbase.downloader.depend

import com.ss.android.socialbase.downloader.model.DownloadInfo
import org.json.JSONObject

interface IDownloadSettings {

    fun get(): JSONObject
}

interface IDownloadMonitorListener {

    fun onMonitorEvent(scene: String, event: JSONObject)
}

/** Called on the main thread; onProgress on start too. */
interface IDownloadTaskListener {

    fun onProgress(info: DownloadInfo)

    fun onPause(info: DownloadInfo)

    fun onSuccess(info: DownloadInfo)

    fun onFailed(info: DownloadInfo, e: Exception)

    fun onCancel(info: DownloadInfo)
}
