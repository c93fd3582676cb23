package com.ld.sqysj.stub

import com.google.gson.JsonParser
import java.util.UUID

/**
 * The backend stand-in's part for what the H5 shell asks natively: the one-click login's token
 * exchange (the scheme and a fresh one-time auth token for the carrier sign-in), the app's update
 * config (config 2) and the packages that it links to.
 */
object StubShell {
    /** The carrier sign-in scheme that the app is registered for. */
    private const val SCHEME_CODE = "FA000000000000000001"

    /** Config 2's `config_info` as the backend keeps it: a JSON array string of the releases, newest first. */
    @Volatile var updateConfig = release("1.3.4", "首个版本")

    fun release(version: String, changes: String) = StubCall.gson.toJson(listOf(mapOf(
        "version_num" to version,
        "download_link" to "${StubServer.origin}/app/sqysj-$version.apk",
        "force_update" to false,
        "up_date_content" to changes,
    )))

    val routes = mapOf<String, (StubCall) -> Unit>(
        "/api/clientUser/fusionAuth/token" to { call ->
            call.reply(mapOf("scheme_code" to SCHEME_CODE, "auth_token" to UUID.randomUUID().toString()))
        },
        "/api/config/2" to { call -> call.reply(mapOf("id" to 2, "config_info" to updateConfig)) },
        // The package at a download_link of the update config: the stand-in builds none, so its bytes only name it.
        "/app/" to { call ->
            val links = runCatching { JsonParser.parseString(updateConfig).asJsonArray.map { it.asJsonObject["download_link"].asString } }
            if ("${StubServer.origin}${call.path}" !in links.getOrDefault(emptyList())) call.send(404, ByteArray(0), "text/plain")
            else call.send(200, "stand-in package ${call.path}".toByteArray(), "application/vnd.android.package-archive")
        },
    )
}
