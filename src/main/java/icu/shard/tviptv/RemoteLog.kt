package icu.shard.tviptv

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * POSTs each log line, in order and off the main thread, to the log URL from the app's settings.
 * A failed send is dropped.
 */
object RemoteLog {
    @Volatile
    var url: String? = null

    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "remote-log").apply { isDaemon = true }
    }

    fun send(line: String) {
        val target = url?.takeIf { it.isNotBlank() } ?: return
        executor.execute {
            runCatching {
                val connection = URL(target).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.connectTimeout = TIMEOUT_MS
                    connection.readTimeout = TIMEOUT_MS
                    connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                    connection.outputStream.use { it.write(line.toByteArray()) }
                    connection.responseCode
                } finally {
                    connection.disconnect()
                }
            }
        }
    }

    private const val TIMEOUT_MS = 5000
}
