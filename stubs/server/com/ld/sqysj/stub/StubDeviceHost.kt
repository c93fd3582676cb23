package com.ld.sqysj.stub

import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Stand-in for the host of the cloud phones (a device, not rebuilt): the address that the backend
 * stand-in hands out as each device's `consul_id`, served on 127.0.0.1 by OkHttp's MockWebServer,
 * which answers HTTP calls and WebSocket upgrades through one [Dispatcher]. Each part of the device
 * host answers its own paths.
 */
object StubDeviceHost {
    /** The device host's paths and what answers each; a path ending in `/` also answers the paths under it. */
    private val routes: Map<String, (RecordedRequest) -> MockResponse> by lazy {
        listOf<Map<String, (RecordedRequest) -> MockResponse>>(
            StubDevices.hostRoutes,
            StubStream.routes,
        ).fold(emptyMap()) { all, part -> all + part }
    }

    /** `host:port`, as a device's `consul_id` holds it. */
    val address: String by lazy {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl?.encodedPath.orEmpty()
                val handler = routes[path]
                    ?: routes.entries.filter { it.key.endsWith("/") && path.startsWith(it.key) }.maxByOrNull { it.key.length }?.value
                return handler?.invoke(request) ?: MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        "127.0.0.1:${server.port}"
    }
}
