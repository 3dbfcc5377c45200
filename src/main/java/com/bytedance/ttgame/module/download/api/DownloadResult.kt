/*
 * Mutable callback payload; DownloadListener rewrites one instance for every event.
 */
package com.bytedance.ttgame.module.download.api

data class DownloadResult(var status: Int = 0, var progress: Float = 0F, var currentUrl: String? = null, var errorMsg: String? = null)
