/*
 * Stand-in for the policy and account server, which can't be had here. It serves the managed
 * policy from a file at /policy.json and the account API under /api/account/ that PolicyManager
 * calls, with accounts held in memory; over HTTPS when given a key store (made by the build in
 * target/stub.p12 for filter-policy.example). It stands in for the VPN server too: every datagram
 * to its port number over UDP is answered with the datagram's own bytes.
 */
package com.melvarex.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class PolicyServer(private val policyFile: File, port: Int, keyStore: File? = null) {
    private class Account(val password: String) {
        val mode = "blocklist"
        val allow = sortedSetOf<String>()
        val block = sortedSetOf<String>()
        var revision = 0
    }

    private val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val address = InetSocketAddress(InetAddress.getLoopbackAddress(), port)
    private val http: HttpServer = if (keyStore == null) HttpServer.create(address, 0) else HttpsServer.create(address, 0).apply {
        val pass = "changeit".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, pass) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, pass) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
    }

    private val udp = DatagramSocket(http.address)

    val port get() = http.address.port

    fun start() = apply {
        http.createContext("/") { ex ->
            val (code, body) = try { route(ex) } catch (e: Exception) { error(400, e.message ?: "bad request") }
            val bytes = body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
        thread(isDaemon = true) {
            val packet = DatagramPacket(ByteArray(65536), 65536)
            runCatching { while (true) { udp.receive(packet); udp.send(packet); packet.length = 65536 } }
        }
    }

    fun stop() {
        http.stop(0)
        udp.close()
    }

    private fun error(code: Int, text: String) = code to JSONObject().put("error", text)

    private fun route(ex: HttpExchange): Pair<Int, Any> {
        val path = ex.requestURI.path
        if (path == "/policy.json") return 200 to policyFile.readText()
        val route = path.removePrefix("/api/account/")
        val body = ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }.let(::JSONObject)
        if (route == "signup" || route == "login") {
            val user = body.optString("username")
            val password = body.optString("password")
            if (route == "signup") {
                if (user.isEmpty() || password.isEmpty()) return error(400, "username and password are required")
                if (accounts.putIfAbsent(user, Account(password)) != null) return error(409, "username is taken")
            } else if (accounts[user]?.password != password) return error(401, "wrong username or password")
            val token = UUID.randomUUID().toString()
            tokens[token] = user
            return 200 to JSONObject().put("username", user).put("token", token)
        }
        val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(tokens::get)
            ?: return error(401, "unknown token")
        val a = accounts.getValue(user)
        synchronized(a) {
            return when (route) {
                "me" -> 200 to JSONObject().put("username", user).put("mode", a.mode)
                    .put("allow", JSONArray(a.allow)).put("block", JSONArray(a.block))
                "policy" -> 200 to JSONObject().put("schemaVersion", 1).put("revision", a.revision).put("mode", a.mode)
                    .put("allow", JSONArray(a.allow)).put("block", JSONArray(a.block))
                "sites" -> {
                    val list = when (body.optString("list")) { "allow" -> a.allow; "block" -> a.block; else -> return error(400, "list must be allow or block") }
                    val domain = body.optString("domain").trim().lowercase()
                    if (domain.isEmpty()) return error(400, "domain is required")
                    if (ex.requestMethod == "DELETE") list.remove(domain) else list.add(domain)
                    a.revision++
                    200 to JSONObject().put("revision", a.revision)
                }
                else -> error(404, "not found")
            }
        }
    }
}
