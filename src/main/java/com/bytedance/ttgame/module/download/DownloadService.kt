/*
 * Implements IDownloadService by keeping the context, save path and listener from the latest
 * startDownload and passing them with every later call to DownloadOperations. initDownloadMonitor
 * gives app and SDK details to DownloadMonitor, then initializes Downloader with that monitor and
 * a fixed settings object. The task limit lives in one AtomicInteger, which is handed to
 * DownloadOperations on each start.
 */
package com.bytedance.ttgame.module.download

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.applog.AppLogContext
import com.bytedance.ttgame.framework.module.util.isI18nFlavor
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.sdk.module.utils.I18nUtils
import com.ss.android.socialbase.downloader.depend.IDownloadSettings
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.downloader.DownloaderBuilder
import app.optional.download.DownloadMonitor
import app.optional.download.DownloadMonitorConfig
import app.optional.download.DownloadOperations
import app.main.AppInfoUtils
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

class DownloadService : IDownloadService {

    /**
     * Set only by startDownload, so it is null before the first start; in that case pause, resume,
     * delete and query throw NullPointerException once a save path resolves.
     */
    private var mContext: Context? = null

    /**
     * Holds the path of the latest start, so a pause, resume, delete or query for an earlier URL
     * saved elsewhere is looked up under this path instead.
     */
    private var mFilePath: String? = null

    /**
     * Holds the listener of the latest start; later calls report to it even for URLs that were
     * started with another listener.
     */
    private var mCallback: IDownloadListener? = null

    private val AMERICA_DOMAIN = "metrics-us.example"

    private val SINGAPORE_DOMAIN = "metrics-sg.example"

    /**
     * Starts at 0, so every startDownload is turned away as over the limit until
     * setDownlodingTaskCountMax raises it.
     */
    private val mMaxTaskCount: AtomicInteger by lazy { AtomicInteger() }

    /**
     * Built once, on first read; the settings callback returns this same instance every time.
     */
    private val mDownloadSetting: JSONObject by lazy {
        JSONObject().apply {
            put("setting_tag", "GSDK")
            put("monitor_download_connect", 1)
            put("monitor_download_io", 1)
        }
    }

    /**
     * The monitor's config is set before the monitor is passed to Downloader.init.
     */
    override fun initDownloadMonitor(app: Context?, sdkConfig: SdkConfig?) {
        DownloadMonitor.getInstance().setConfig(object : DownloadMonitorConfig {
            override fun getAppVersionCode(): Long {
                return AppInfoUtils.getAppVersionCode(app)
            }

            override fun getDeviceId(): String {
                return AppLogContext.getInstance().serverDeviceId
            }

            override fun getAppId(): String {
                // A null sdkConfig gives an empty appId; the same holds for packageName.
                return if (sdkConfig != null) sdkConfig.appId else ""
            }

            override fun getSdkName(): String {
                return "GSDK"
            }

            override fun getContext(): Context? {
                return app
            }

            override fun getPackageName(): String {
                return if (sdkConfig != null) sdkConfig.packageName else ""
            }

            override fun isI18n(): Boolean {
                return isI18nFlavor()
            }

            // Monitor report hosts, only used by overseas builds
            override fun getMonitorHosts(): Array<String>? {
                if (isI18nFlavor()) {
                    // Overseas builds get the American host when I18nUtils reports America and the
                    // Singapore host otherwise; all other builds get null.
                    return if (I18nUtils.isAmerica()) {
                        arrayOf(AMERICA_DOMAIN)
                    } else {
                        arrayOf(SINGAPORE_DOMAIN)
                    }
                }
                return null
            }
        })

        Downloader.init(DownloaderBuilder(app).downloadMonitorListener(DownloadMonitor.getInstance())
                .downloadSetting(object : IDownloadSettings {
                    override fun get(): JSONObject {
                        return mDownloadSetting
                    }
                }))
    }

    /**
     * The stored context, path and listener are overwritten even when the start is then turned
     * away.
     */
    override fun startDownload(configInfo: DownloadConfig, callback: IDownloadListener?) {
        this.mContext = configInfo.context
        this.mFilePath = configInfo.filePath
        this.mCallback = callback
        DownloadOperations.startDownload(
            mContext,
            mMaxTaskCount,
            configInfo,
            callback
        )
    }

    override fun pauseDownload(url: String) {
        DownloadOperations.pauseDownload(mContext, url, mFilePath, mCallback)
    }

    override fun resumeDownload(url: String) {
        DownloadOperations.resumeDownload(mContext, url, mFilePath, mCallback)
    }

    override fun deleteDownload(url: String) {
        DownloadOperations.deleteDownload(mContext, url, mFilePath, mCallback)
    }

    override fun queryDownloadInfo(url: String): DownloadData? {
        return DownloadOperations.queryDownloadInfo(mContext, url, mFilePath)
    }

    /**
     * Any value is stored, zero and negatives included, and true is returned either way.
     */
    override fun setDownlodingTaskCountMax(maxTaskCount: Int): Boolean {
        mMaxTaskCount.set(maxTaskCount)
        return true
    }

    override fun getDownlodingTaskCountMax(): Int = mMaxTaskCount.get()
}
