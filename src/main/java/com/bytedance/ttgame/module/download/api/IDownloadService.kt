package com.bytedance.ttgame.module.download.api

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.IService

interface IDownloadService : IService {

    /**
     * Configures the download monitor and initialises Downloader; context and config may be null.
     */
    fun initDownloadMonitor(app: Context?, sdkConfig: SdkConfig?)

    /**
     * 开始下载
     */
    fun startDownload(configInfo: DownloadConfig, callback: IDownloadListener? = null)

    /**
     * 暂停下载
     *
     * @param url 下载链接
     */
    fun pauseDownload(url: String)

    /**
     * 恢复下载
     *
     * @param url 下载链接
     */
    fun resumeDownload(url: String)

    /**
     * 删除下载
     *
     * @param url 下载链接
     */
    fun deleteDownload(url: String)

    /**
     * 查询下载信息
     *
     * @param url 下载链接
     */
    fun queryDownloadInfo(url: String): DownloadData?

    fun setDownlodingTaskCountMax(maxTaskCount: Int): Boolean

    /**
     * Returns the limit last set, which is 0 in DownloadService until setDownlodingTaskCountMax is
     * called.
     */
    fun getDownlodingTaskCountMax(): Int

}
