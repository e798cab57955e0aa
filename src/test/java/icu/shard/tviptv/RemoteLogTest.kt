/*
 * Checks that the first sniff's log line reaches the URL set on RemoteLog, using a local JDK
 * HttpServer that queues each request body it receives.
 */
package icu.shard.tviptv

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RemoteLogTest {
    private val lines = LinkedBlockingQueue<String>()
    /**
     * Port 0 picks a free port, read back through server.address.port for the log URL.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/log") { exchange ->
            lines.add(String(exchange.requestBody.readBytes()))
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun sniffLinesArePostedToTheLogUrl() {
        // create() runs only onCreate, which sets RemoteLog.url from channels.json; the test then
        // overrides url before start so the sniff line goes to this server.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        RemoteLog.url = "http://localhost:${server.address.port}/log"
        controller.start()
        shadowOf(Looper.getMainLooper()).idle()
        // poll waits up to 10 s because RemoteLog posts on its own thread.
        assertEquals("SNIFF canal=\"Canal Uno\" obteniendo URL desde la TV", lines.poll(10, TimeUnit.SECONDS))
    }
}
