package com.ld.sqysj.stub

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Stand-in for the app's backend, a server that commands cloud phones: not a rebuild of it, but
 * a small server on 127.0.0.1 that the start command and the tests run on a free port, so that
 * the app's code runs against something. It serves the H5 shell's pages and, by path, the calls
 * of each part of the backend, from the data that [StubStore] keeps in memory. Starting it points
 * the app's server setting (`sqysj.server`) at it.
 */
object StubServer {
    /** The backend's paths and what answers each; a path ending in `/` also answers the paths under it. */
    private val routes: Map<String, (StubCall) -> Unit> by lazy {
        listOf<Map<String, (StubCall) -> Unit>>(
            StubAccounts.routes,
            StubDevices.routes,
            StubPurchase.routes,
            StubGroups.routes,
            StubCloudFiles.routes,
            StubShell.routes,
            StubCloudStore.routes,
        ).fold(emptyMap()) { all, part -> all + part }
    }

    /**
     * Holds back the answer to a call (its path and query) until the latch that it gives opens, as
     * a slow network does; tests set it, and null answers at once.
     */
    @Volatile var hold: (String) -> CountDownLatch? = { null }

    /** Calls held back and not answered yet. */
    val held = AtomicInteger()

    val origin: String by lazy {
        StubKeystore.install() // the phone's Keystore, where the login keeps the key of a remembered password
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val latch = hold(exchange.requestURI.toString())
            if (latch == null) exchange.use { dispatch(it) } else {
                held.incrementAndGet()
                thread { latch.await(); exchange.use { dispatch(it) }; held.decrementAndGet() }
            }
        }
        server.start()
        "http://127.0.0.1:${server.address.port}".also { System.setProperty("sqysj.server", it) }
    }

    private fun dispatch(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val handler = routes[path]
            ?: routes.entries.filter { it.key.endsWith("/") && path.startsWith(it.key) }.maxByOrNull { it.key.length }?.value
        if (handler == null) return page(exchange)
        try {
            handler(StubCall(exchange))
        } catch (e: Exception) {
            StubCall(exchange).send(500, (e.message ?: e.toString()).toByteArray(), "text/plain; charset=utf-8")
        }
    }

    // The H5 pages: the home page, and the purchase page that a group-buy invite opens.
    private fun page(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty()
        val invite = Regex("(^|&)invite_code=([^&]*)").find(query)?.groupValues?.get(2)
        val body = when (exchange.requestURI.path) {
            "/", "" -> "云手机 H5 首页"
            "/purchase" -> "购买云手机" + (invite?.let { "，好友邀请码 $it" } ?: "")
            else -> null
        }
        val bytes = "<html><body>${body ?: "页面不存在"}</body></html>".toByteArray()
        StubCall(exchange).send(if (body == null) 404 else 200, bytes, "text/html; charset=utf-8")
    }
}

/** One request to a stand-in: its path, its parameters and body, and the answer. */
class StubCall(private val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.path
    val headers get() = exchange.requestHeaders
    val body: ByteArray by lazy { exchange.requestBody.readBytes() }

    /** The body as JSON, or null when it is none. */
    val json: JsonElement? by lazy {
        runCatching { JsonParser.parseString(String(body)) }.getOrNull()?.takeUnless { it.isJsonNull }
    }

    /** Query and form fields, and the top-level fields of a JSON object body (JSON as text). */
    val params: Map<String, String> by lazy {
        val fields = LinkedHashMap<String, String>()
        fun form(text: String?) = text.orEmpty().split('&').filter { '=' in it }.forEach {
            fields[decode(it.substringBefore('='))] = decode(it.substringAfter('='))
        }
        form(exchange.requestURI.rawQuery)
        val type = headers.getFirst("Content-Type").orEmpty()
        if (type.startsWith("application/x-www-form-urlencoded")) form(String(body))
        json?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()?.forEach { (key, value) ->
            fields[key] = if (value.isJsonPrimitive) value.asString else value.toString()
        }
        fields
    }

    fun param(name: String): String? = params[name]

    /** Answers as the app's server does: `{"code": …, "msg": …, "data": …}`. */
    fun reply(data: Any? = null, code: Int = 200, msg: String = "success", status: Int = 200) =
        sendJson(mapOf("code" to code, "msg" to msg, "data" to data), status)

    fun sendJson(value: Any?, status: Int = 200) =
        send(status, gson.toJson(value).toByteArray(), "application/json; charset=utf-8")

    fun send(status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
        exchange.close()
    }

    private fun decode(text: String) = URLDecoder.decode(text, "UTF-8")

    companion object {
        val gson: Gson = Gson()
    }
}
