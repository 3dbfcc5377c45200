/*
 * Turns downloader task callbacks into IDownloadListener calls that all carry the same
 * DownloadResult, rewritten with a status code: 0 for progress, 4 for paused, 2 for succeeded and
 * 1 for failed. Cancel only decrements DownloadOperations.runningTaskCount, and pause leaves that
 * count untouched.
 */
package app.optional.download

import com.bytedance.ttgame.module.download.api.DownloadResult
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.ss.android.socialbase.downloader.depend.IDownloadTaskListener
import com.ss.android.socialbase.downloader.model.DownloadInfo

/** A task that ends frees its place in runningTaskCount; deleteDownload reports a cancel. */
class DownloadListener(private val result: DownloadResult, private val listener: IDownloadListener?) : IDownloadTaskListener {

    override fun onProgress(info: DownloadInfo) {
        listener?.onStartDownload(fill(info, 0))
    }

    override fun onPause(info: DownloadInfo) {
        listener?.onPauseDownload(fill(info, 4))
    }

    override fun onSuccess(info: DownloadInfo) {
        DownloadOperations.runningTaskCount--
        listener?.onStartDownload(fill(info, 2).apply { progress = 100F })
    }

    override fun onFailed(info: DownloadInfo, e: Exception) {
        DownloadOperations.runningTaskCount--
        listener?.onStartDownload(fill(info, 1).apply { errorMsg = e.message })
    }

    override fun onCancel(info: DownloadInfo) {
        DownloadOperations.runningTaskCount--
    }

    /**
     * Mutates the constructor's result in place, so a caller that keeps it sees later updates;
     * errorMsg is cleared here each time, and onFailed sets it again afterwards. For example,
     * 25000 of 50000 bytes gives progress 50.0.
     */
    private fun fill(info: DownloadInfo, status: Int) = result.apply {
        this.status = status
        progress = (info.curBytes * 1.0 / info.totalBytes * 100.0).toFloat()
        currentUrl = info.connectionUrl
        errorMsg = null
    }
}
