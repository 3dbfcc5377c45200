/*
 * Wraps the shared Downloader engine with start, pause, resume, delete and query operations keyed
 * by URL and save path, and reports outcomes through a DownloadResult passed to an
 * IDownloadListener. startDownload resolves a save path, turns away duplicates and requests over
 * the task limit, then builds and launches a task. The other operations resolve the path through
 * DownloadPathResolver, turn the URL and path into a task id and act on that id. The object keeps
 * one shared counter of started tasks, which it compares against a limit the caller passes in.
 */
package app.optional.download

import android.content.Context
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.DownloadResult
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.model.DownloadInfo
import java.util.concurrent.atomic.AtomicInteger

object DownloadOperations {

    /**
     * Raised once for each start that passes both the duplicate check and the limit check, and
     * compared against maxTaskCount before the next start; it is a plain var with no
     * synchronization.
     */
    var runningTaskCount = 0

    /**
     * 开始下载
     *
     */
    fun startDownload(context: Context?, maxTaskCount: AtomicInteger, configInfo: DownloadConfig, listener: IDownloadListener?) {
        // The early exit that fires fills in this one result object; if none fires, the object
        // goes to the DownloadListener of the running task.
        val result = DownloadResult()
        // A non-empty configInfo.filePath is used first, then the default path for
        // configInfo.context; if both are empty, the request fails with status 1 and progress 0
        // before any task exists.
        val filePath = configInfo.filePath.takeIf { !it.isNullOrEmpty() }
                ?: DownloadPathResolver.getDefaultSavePath(configInfo.context).takeIf { !it.isNullOrEmpty() }
                ?: run {
                    result.status = 1
                    result.progress = 0F
                    result.currentUrl = configInfo.url
                    result.errorMsg = "无法获取存储路径"
                    listener?.onStartDownload(result)
                    return
                }

        val downloadInfo: DownloadInfo? = Downloader.getInstance(configInfo.context).getDownloadInfo(configInfo.url, filePath)
        // A task counts as existing only if it is downloading or has status -2; a task in any
        // other state falls through and is started again.
        if (downloadInfo != null && (downloadInfo.isDownloadingStatus || downloadInfo.status == -2)) {
            with(result) {
                status = when {
                    downloadInfo.isDownloadingStatus -> 0 // 任务正在下载
                    downloadInfo.status == -2 -> 4 // 暂停
                    else -> 1
                }
                // Percent done from byte counts, e.g. 250 of 1000 bytes gives 25.0; the math is
                // done in Double, so a totalBytes of 0 gives NaN or Infinity instead of throwing.
                progress = (downloadInfo.curBytes * 1.0 / downloadInfo.totalBytes * 100.0).toFloat()
                currentUrl = downloadInfo.connectionUrl
                errorMsg = "下载任务已存在"
            }
            listener?.onStartDownload(result)
            return
        }
        // A limit of 0 or below turns away every start here, with status 1.
        if (runningTaskCount >= maxTaskCount.get()) {
            result.status = 1
            result.progress = 0F
            result.currentUrl = configInfo.url
            result.errorMsg = "超过最大下载任务数量"
            listener?.onStartDownload(result)
            return
        }

        // The counter goes up only after both the duplicate check and the limit check have passed.
        runningTaskCount++

        val downloader = Downloader.with(configInfo.context).url(configInfo.url)
        if (!configInfo.urlList.isNullOrEmpty()) downloader.backUpUrls(configInfo.urlList?.asList())
        if (!configInfo.fileName.isNullOrEmpty()) downloader.name(configInfo.fileName)
        else downloader.name("file_name${System.currentTimeMillis()}")
        downloader.savePath(filePath)
        if (!configInfo.md5Value.isNullOrEmpty()) downloader.md5(configInfo.md5Value)

        // The builder gets a 1000 ms minimum progress interval, a retry count of 3, and a
        // DownloadListener that shares this result object and the caller's listener.
        downloader.minProgressTimeMsInterval(1000)
                .retryCount(3)
                .mainThreadListener(DownloadListener(result, listener))
                .monitorScene("GSDK")
                .needSDKMonitor(true)
                .download()
                .also {
                    // This uses the context parameter instead of configInfo.context; the two are
                    // the same when the call comes from DownloadService.
                    Downloader.getInstance(context).forceDownloadIngoreRecommendSize(it)
                }
    }

    /**
     * 暂停下载
     *
     * @param context  上下文对象
     * @param url      下载地址
     */
    fun pauseDownload(context: Context?, url: String, filePath: String?, listener: IDownloadListener?) {
        // No callback is sent from here on success; only a missing save path is reported, with
        // status 1. A null context throws NullPointerException, but only once a non-empty path is
        // found.
        val resPath = DownloadPathResolver.getSavePath(context, filePath)
        if (resPath.isNullOrEmpty()) {
            listener?.onPauseDownload(DownloadResult().apply {
                status = 1
            })
            return
        }
        val id = DownloadPathResolver.getDownloadId(context ?: throw NullPointerException(), url, resPath)
        Downloader.getInstance(context).pause(id)
    }

    /**
     * 恢复下载
     *
     * @param context  上下文对象
     * @param url      下载地址
     */
    fun resumeDownload(context: Context?, url: String, filePath: String?, listener: IDownloadListener?) {
        // Both failure reports carry status 3 with a message; a successful resume sends nothing
        // from this method.
        val resPath = DownloadPathResolver.getSavePath(context, filePath)
        val downloadResult = DownloadResult()
        downloadResult.status = 3
        if (resPath.isNullOrEmpty()) {
            downloadResult.errorMsg = "无法获取存储路径"
            listener?.onResumeDownload(downloadResult)
            return
        }
        val id = DownloadPathResolver.getDownloadId(context ?: throw NullPointerException(), url, resPath)

        // A task the engine says cannot resume is reported with a message and never passed to
        // resume.
        if (!Downloader.getInstance(context).canResume(id)) {
            downloadResult.errorMsg = "无可恢复的下载任务"
            listener?.onResumeDownload(downloadResult)
            return
        }

        Downloader.getInstance(context).resume(id)
    }

    /**
     * 删除下载
     *
     * @param context  上下文对象
     * @param url      下载地址
     */
    fun deleteDownload(context: Context?, url: String, filePath: String?, listener: IDownloadListener?) {

        val downloadResult = DownloadResult()
        // Status 6 is the preset for the missing-path report and the "task deleted" report; the -3
        // branch overwrites it with 5.
        downloadResult.status = 6


        val resPath = DownloadPathResolver.getSavePath(context, filePath)
        if (resPath.isNullOrEmpty()) {
            downloadResult.errorMsg = "文件路径未找到！"
            listener?.onDeleteDownload(downloadResult)
            return
        }
        val id = DownloadPathResolver.getDownloadId(context ?: throw NullPointerException(), url, resPath)
        Downloader.getInstance(context).cancel(id)
        // The status is read after cancel; if it is neither -3 nor 0, no callback is sent.
        if (Downloader.getInstance(context).getStatus(id) == -3) {
            downloadResult.status = 5
            listener?.onDeleteDownload(downloadResult)
        } else if (Downloader.getInstance(context).getStatus(id) == 0) {
            downloadResult.errorMsg = "任务已删除"
            listener?.onDeleteDownload(downloadResult)
        }
    }

    /**
     * 查询下载信息
     *
     * @param context  上下文对象
     * @param url      下载地址
     */
    fun queryDownloadInfo(context: Context?, url: String, filePath: String?): DownloadData? {
        // Returns null when no save path resolves or the engine has no record for the id;
        // otherwise DownloadPathResolver converts the record.
        val resPath = DownloadPathResolver.getSavePath(context, filePath)
        if (resPath.isNullOrEmpty()) return null
        val id = DownloadPathResolver.getDownloadId(context ?: throw NullPointerException(), url, resPath)
        val downloadInfo = Downloader.getInstance(context).getDownloadInfo(id)
        downloadInfo?.let { return DownloadPathResolver.toDownloadData(it) }
        return null
    }
}
