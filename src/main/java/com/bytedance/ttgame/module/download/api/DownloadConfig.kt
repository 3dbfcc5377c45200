/*
 * Describes one download request; only context and url must be given, and every other field
 * defaults to null.
 */
package com.bytedance.ttgame.module.download.api

import android.content.Context

class DownloadConfig(
    val context: Context?,
    val url: String,
    val urlList: Array<String>? = null,
    val filePath: String? = null,
    val fileName: String? = null,
    val md5Value: String? = null
)
