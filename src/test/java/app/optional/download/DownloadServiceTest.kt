/*
 * Robolectric tests that run DownloadService against a local HTTP server streaming a fixed
 * 50,000-byte body, and compare the listener's events, recorded as text, with the expected status
 * codes and messages. Each test gets its own server, temporary folder and service, with
 * runningTaskCount reset and a limit of two tasks. Events arrive through the main looper, so
 * waitFor idles it between polls. The codes asserted are 0 running, 1 failed, 2 succeeded, 3
 * resume refused, 4 paused, 5 deleted and 6 delete refused.
 */
package app.optional.download

import android.os.Looper
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.module.download.DownloadService
import com.bytedance.ttgame.module.download.api.*
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    /**
     * Byte i holds i modulo 256, so a file joined at the wrong offset fails the content
     * comparisons.
     */
    private val body = ByteArray(50_000) { it.toByte() }
    /**
     * Set on server threads and read by the test thread, hence volatile; it is 0 when the last
     * request had no Range header.
     */
    @Volatile private var range = 0

    // Sends the body from the Range, 1000 bytes every 5 ms.
    private val server = HttpServer.create(InetSocketAddress(0), 0).apply {
        // A cached pool serves each request on its own thread, so two downloads can stream at
        // once.
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            range = exchange.requestHeaders.getFirst("Range")?.drop(6)?.trimEnd('-')?.toInt() ?: 0
            // A ranged request gets 206 and the remaining length, and any other request gets 200
            // and the full size; for example, range 12000 declares 38000 bytes.
            exchange.sendResponseHeaders(if (range > 0) 206 else 200, body.size - range + 0L)
            // A client that closes early makes write throw, and runCatching ends the exchange
            // without propagating the error.
            runCatching {
                exchange.responseBody.use {
                    for (offset in range until body.size step 1000) {
                        it.write(body, offset, minOf(1000, body.size - offset))
                        it.flush()
                        // With 50 chunks at 5 ms each, a full transfer lasts at least 250 ms,
                        // which leaves time to pause midway.
                        Thread.sleep(5)
                    }
                }
            }
        }
        start()
    }
    private val app = RuntimeEnvironment.getApplication()
    private val dir = Files.createTempDirectory("downloads").toString()
    private val events = mutableListOf<String>()
    private val listener = object : IDownloadListener {
        override fun onStartDownload(result: DownloadResult) = record("start", result)
        override fun onPauseDownload(result: DownloadResult) = record("pause", result)
        override fun onResumeDownload(result: DownloadResult) = record("resume", result)
        override fun onDeleteDownload(result: DownloadResult) = record("delete", result)
        fun record(kind: String, result: DownloadResult) {
            events += listOfNotNull(kind, result.status, result.errorMsg).joinToString(" ")
        }
    }
    private val service = DownloadService().apply {
        // runningTaskCount is shared across service instances, so it is zeroed for each test; the
        // limit of 2 lets two starts run together.
        DownloadOperations.runningTaskCount = 0
        setDownlodingTaskCountMax(2)
    }

    /**
     * The server was bound to port 0, so the real port is read back from its address.
     */
    private fun url(name: String) = "http://127.0.0.1:${server.address.port}/$name"

    /**
     * Every download is saved into dir under its own name, which is where file(name) looks.
     */
    private fun start(name: String, md5: String? = null) = service.startDownload(DownloadConfig(app, url(name), null, dir, name, md5), listener)

    /**
     * Polls for up to 20 s and idles the main looper on each round so queued callbacks reach the
     * listener; on timeout the failure message lists the events so far.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out: $events", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * A success shows as "start 2" with no message; count is the total number of successes to wait
     * for.
     */
    private fun finished(count: Int = 1) = waitFor { events.count { it == "start 2" } == count }

    private fun startAndPause() {
        start("a")
        waitFor { service.queryDownloadInfo(url("a"))!!.curBytes > 0 }
        service.pauseDownload(url("a"))
        waitFor { "pause 4" in events }
    }

    private fun file(name: String) = File(dir, name)

    /**
     * ShadowLog keeps Log.i output per tag, so this parses the newest line DownloadMonitor logged.
     */
    private fun monitorEvent() = JSONObject(ShadowLog.getLogsForTag(DownloadMonitor.TAG).last().msg)

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun startDownloadsEachUrlIntoTheFolder() {
        start("a")
        start("b")
        finished(2)
        // The first event is the start report with status 0, which comes before any success.
        assertEquals("start 0", events.first())
        assertArrayEquals(body, file("a").readBytes())
        assertArrayEquals(body, file("b").readBytes())
    }

    @Test
    fun pauseKeepsThePartAndResumeGoesOnFromIt() {
        startAndPause()
        // A file shorter than the body shows that the pause kept the partial download on disk.
        assertTrue(file("a").length() < body.size)
        service.resumeDownload(url("a"))
        finished()
        // A range above 0 shows that the resume sent a Range header instead of starting over.
        assertTrue(range > 0)
        assertArrayEquals(body, file("a").readBytes())
        // Once the task has finished, a second resume is refused with status 3 and a message.
        service.resumeDownload(url("a"))
        assertEquals("resume 3 无可恢复的下载任务", events.last())
    }

    @Test
    fun deleteCancelsAndRemovesTheFile() {
        startAndPause()
        service.deleteDownload(url("a"))
        // Deleting the paused task reports status 5 with no message and removes its partial file.
        assertEquals("delete 5", events.last())
        assertFalse(file("a").exists())
        // The cancel callback that decrements the count arrives through the main looper, so the
        // test waits for it.
        waitFor { DownloadOperations.runningTaskCount == 0 }
        // A URL with no task is refused with status 6 and a message.
        service.deleteDownload(url("b"))
        assertEquals("delete 6 任务已删除", events.last())
    }

    @Test
    fun queryGivesTheByteCountsOrNull() {
        start("a")
        finished()
        // After success, curBytes and totalBytes both equal 50,000, so their sum is 100,000.
        assertEquals(body.size * 2L, service.queryDownloadInfo(url("a"))!!.run { curBytes + totalBytes })
        assertNull(service.queryDownloadInfo(url("b")))
    }

    @Test
    fun aStartOverTheMaximumWaitsForAPlace() {
        // With a limit of 1, the second start is refused at once with status 1 rather than queued,
        // and starting it again after the first finishes succeeds.
        service.setDownlodingTaskCountMax(1)
        start("a")
        start("b")
        assertEquals(listOf("start 1 超过最大下载任务数量"), events)
        finished()
        start("b")
        finished(2)
    }

    @Test
    fun withoutASavePathEachCallIsRefused() {
        // A null context and no filePath leave no save path; start, resume and delete each report
        // an error message, while pause reports status 1 with no message.
        service.startDownload(DownloadConfig(null, url("a")), listener)
        service.pauseDownload(url("a"))
        service.resumeDownload(url("a"))
        service.deleteDownload(url("a"))
        assertNull(service.queryDownloadInfo(url("a")))
        assertEquals(listOf("start 1 无法获取存储路径", "pause 1", "resume 3 无法获取存储路径", "delete 6 文件路径未找到！"), events)
    }

    @Test
    fun aTaskDownloadingOrPausedIsNotStartedTwice() {
        start("a")
        // startAndPause starts "a" a second time while the first start is still running, which
        // produces the status-0 refusal; the later start on the paused task gives status 4.
        startAndPause()
        start("a")
        assertEquals(listOf("start 0 下载任务已存在", "start 4 下载任务已存在"), events.filter { "已存在" in it })
    }

    @Test
    fun aFailingUrlFallsBackToTheBackupAndAWrongMd5Fails() {
        // The main URL must fail here, so the file's content can only come from the backup URL in
        // urlList.
        service.startDownload(DownloadConfig(app, "http://127.0.0.1:1/", arrayOf(url("a")), dir, "a"), listener)
        start("b", "0".repeat(32))
        waitFor { "start 1 MD5 mismatch" in events }
        // Only a can succeed, so a single success is awaited.
        finished()
        assertArrayEquals(body, file("a").readBytes())
    }

    @Test
    fun monitorEventsCarryTheSdkConfigAndHostsByFlavorAndRegion() {
        service.initDownloadMonitor(app, SdkConfig("app-1", "game.package"))
        start("a")
        finished()
        // The last logged event must be a's end event carrying the app id and package from
        // SdkConfig.
        assertEquals("app-1 game.package end", monitorEvent().run { "${get("app_id")} ${get("package_name")} ${get("event")}" })
        // monitor_hosts is absent outside the i18n flavor; under i18n the host follows the
        // country, so US gives metrics-us.example and SG gives metrics-sg.example.
        for ((flavor, country, host) in listOf(Triple("", "US", null), Triple("i18n", "US", "us"), Triple("i18n", "SG", "sg"))) {
            System.setProperty("app.flavor", flavor)
            Locale.setDefault(Locale("en", country))
            // Calls the shared monitor directly, so these checks need no download.
            DownloadMonitor.getInstance().onMonitorEvent("GSDK", JSONObject())
            assertEquals(host?.let { "metrics-$it.example" }, monitorEvent().optJSONArray("monitor_hosts")?.get(0))
        }
        // Clears the flavor property so it does not carry into later tests.
        System.clearProperty("app.flavor")
    }
}
