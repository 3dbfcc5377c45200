// Stand-in for the downloader library's task info.
package com.ss.android.socialbase.downloader.model

class DownloadInfo {
    var url = ""
    var savePath = ""
    var name = ""
    var connectionUrl: String? = null

    @Volatile var status = 0
    @Volatile var curBytes = 0L
    @Volatile var totalBytes = 0L

    val isDownloadingStatus get() = status == RUNNING

    companion object {
        const val RUNNING = 1
        const val SUCCESSFUL = 2
        const val FAILED = -1
        const val PAUSED = -2
        const val CANCELED = -3
    }
}
