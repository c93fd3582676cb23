package com.ld.sqysj.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Stand-in for the app's backend, a server that commands cloud phones: not a rebuild of it, but
 * a small server on 127.0.0.1 that the start command and the tests run on a free port, so that
 * the app's code runs against something. It serves the H5 shell's pages. Starting it points the
 * app's server setting (`sqysj.server`) at it.
 */
object StubServer {
    val origin: String by lazy {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange -> exchange.use { page(it) } }
        server.start()
        "http://127.0.0.1:${server.address.port}".also { System.setProperty("sqysj.server", it) }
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
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
