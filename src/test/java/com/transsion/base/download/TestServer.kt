package com.transsion.base.download

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random

/**
 * Serves byte arrays on 127.0.0.1: HEAD answers with Content-Length, a Range GET with 206 and
 * those bytes. After hold(n), a GET sends n bytes and waits for release().
 */
class TestServer {
    private val files = ConcurrentHashMap<String, ByteArray>()
    /** "path start" of every Range GET, in the order they came. */
    val ranges = CopyOnWriteArrayList<String>()
    /** When set, every Range GET answers with this status. */
    @Volatile var status = 0
    @Volatile var omitLength = false
    /** When set, a Range GET ends cleanly after half of its bytes. */
    @Volatile var cut = false
    /** When set, a Range GET gets 200 and the whole file, as from a server without ranges. */
    @Volatile var ignoreRange = false
    @Volatile private var holdAfter = -1
    /** How many GETs have reached the hold since hold(). */
    val held = AtomicInteger()
    @Volatile private var gate = CountDownLatch(0)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = files[path]
            val head = exchange.requestMethod == "HEAD"
            if (body == null || (!head && status > 0)) {
                exchange.sendResponseHeaders(if (body == null) 404 else status, -1)
            } else if (head) {
                if (!omitLength) exchange.responseHeaders.add("Content-Length", "${body.size}")
                exchange.sendResponseHeaders(200, -1)
            } else {
                val (from, to) = Regex("bytes=(\\d+)-(\\d+)").find(exchange.requestHeaders.getFirst("Range"))!!.destructured
                ranges.add("$path $from")
                val start = if (ignoreRange) 0 else from.toInt()
                val length = if (ignoreRange) body.size else to.toInt() - start + 1
                exchange.sendResponseHeaders(if (ignoreRange) 200 else 206, if (cut) 0 else length.toLong())
                exchange.responseBody.use { out ->
                    val hold = holdAfter
                    val waitFor = gate
                    if (hold in 0 until length) {
                        out.write(body, start, hold)
                        out.flush()
                        held.incrementAndGet()
                        waitFor.await(20, TimeUnit.SECONDS)
                        out.write(body, start + hold, length - hold)
                    } else {
                        out.write(body, start, if (cut) length / 2 else length)
                    }
                }
            }
            exchange.close()
        }
        server.start()
    }

    fun add(name: String, size: Int): ByteArray = Random(name.hashCode()).nextBytes(size).also { files["/$name"] = it }

    fun hold(after: Int) {
        held.set(0)
        gate = CountDownLatch(1)
        holdAfter = after
    }

    fun url(name: String) = "http://127.0.0.1:${server.address.port}/$name"

    fun release() {
        holdAfter = -1
        gate.countDown()
    }

    fun stop() {
        release()
        server.stop(0)
    }
}
