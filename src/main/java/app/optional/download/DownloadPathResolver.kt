/*
 * Helpers that choose where downloads are saved and copy downloader task state into the public
 * API's data type.
 */
package app.optional.download

import android.content.Context
import android.os.Environment
import com.bytedance.ttgame.module.download.api.DownloadData
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.model.DownloadInfo

object DownloadPathResolver {

    /**
     * Null when the context is null or when getExternalFilesDir returns null because shared
     * storage is unavailable.
     */
    fun getDefaultSavePath(context: Context?): String? =
        context?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath

    /**
     * A non-empty filePath wins; a null or empty one falls back to the app's external Downloads
     * folder.
     */
    fun getSavePath(context: Context?, filePath: String?): String? =
        if (!filePath.isNullOrEmpty()) filePath else getDefaultSavePath(context)

    fun getDownloadId(context: Context, url: String, savePath: String): Int =
        Downloader.getInstance(context).getDownloadId(url, savePath)

    fun toDownloadData(info: DownloadInfo) = with(info) { DownloadData(url, savePath, name, status, curBytes, totalBytes) }
}
