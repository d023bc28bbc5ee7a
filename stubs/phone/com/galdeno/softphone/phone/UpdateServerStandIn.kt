/*
 * STAND-IN for the maker's update server: an HTTP server on 127.0.0.1 and a free port that serves
 * one release, GET /api/mobile/version.json built from it (sha256 and size_bytes computed from the
 * APK bytes, apk_url pointing back here) and the APK itself; 404 for any other path. It can serve a
 * wrong digest or answer every request with an error status, so the app's own checks can refuse.
 */
package com.galdeno.softphone.phone

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject

class UpdateServerStandIn : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var versionJson: String? = null
    private var apk = ByteArray(0)
    /** When set, every request is answered with this status. */
    var errorStatus: Int? = null

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val json = versionJson
            val status = errorStatus
            val (code, body) = when {
                status != null -> status to ByteArray(0)
                json != null && path == "/api/mobile/version.json" -> 200 to json.toByteArray()
                json != null && path == APK_PATH -> 200 to apk
                else -> 404 to ByteArray(0)
            }
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    /** Serves a release of these APK bytes; wrongDigest announces a digest of other bytes. */
    fun serve(versionCode: Int, versionName: String, notes: String, apkBytes: ByteArray, wrongDigest: Boolean = false) {
        apk = apkBytes
        val digestOf = if (wrongDigest) apkBytes + 0 else apkBytes
        val sha256 = MessageDigest.getInstance("SHA-256").digest(digestOf).joinToString("") { "%02x".format(it) }
        versionJson = JSONObject()
            .put("available", true)
            .put("version_code", versionCode)
            .put("version_name", versionName)
            .put("apk_url", baseUrl + APK_PATH)
            .put("sha256", sha256)
            .put("size_bytes", apkBytes.size)
            .put("force_update", false)
            .put("release_notes", notes)
            .toString()
    }

    override fun close() = server.stop(0)

    private companion object {
        const val APK_PATH = "/apk/release.apk"
    }
}
