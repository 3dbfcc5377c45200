/*
 * Immutable copy of one download's location, status and byte counts.
 */
package com.bytedance.ttgame.module.download.api

data class DownloadData(
    val url: String,
    val savePath: String,
    val name: String,
    val status: Int,
    val curBytes: Long,
    val totalBytes: Long
)
