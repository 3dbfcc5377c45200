/*
 * Receives download events; progress, success and failure all arrive through onStartDownload and
 * are told apart by status.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadListener {

    fun onStartDownload(result: DownloadResult)

    fun onPauseDownload(result: DownloadResult)

    fun onResumeDownload(result: DownloadResult)

    fun onDeleteDownload(result: DownloadResult)
}
