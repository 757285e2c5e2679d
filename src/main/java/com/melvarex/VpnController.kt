/*
 * Keeps a WireGuard config as text in the app's files directory and brings a tunnel up or down
 * with it through one backend, created on first use and shared by all calls. Saving checks the
 * text with prepare first. Connecting re-reads the stored text and prepares it again. The backend
 * reports state changes through onStateChange, which isUp and serverResponded read.
 */
package com.melvarex

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import java.io.File
import java.io.IOException

// The tunnel, run through WireGuard's userspace Go backend.
object VpnController : Tunnel {
    private var backend: GoBackend? = null
    /**
     * Set only in onStateChange, so it holds what the backend last reported, not what connect
     * asked for.
     */
    @Volatile private var state = Tunnel.State.DOWN

    override fun getName() = "fbrowser"
    override fun onStateChange(newState: Tunnel.State) { state = newState }

    private fun backend(c: Context): GoBackend =
        backend ?: GoBackend(c.applicationContext).also { backend = it }

    private fun file(c: Context) = File(c.filesDir, "vpn.conf")
    val isUp get() = state == Tunnel.State.UP
    fun hasConfig(c: Context) = file(c).exists()

    // Parses the config with any Included/ExcludedApplications lines dropped and only this app's
    // package included, so only this app is tunnelled. Requires an [Interface] section and a peer
    // with an endpoint; also used to validate a config before it is saved.
    @Throws(BadConfigException::class, IOException::class)
    fun prepare(c: Context, text: String): Config {
        // A leading byte-order mark is stripped so the header line can still match "[Interface]".
        val lines = text.removePrefix("\uFEFF").lines().filterNot {
            val k = it.trim().lowercase()
            k.startsWith("includedapplications") || k.startsWith("excludedapplications")
        }.toMutableList()
        val i = lines.indexOfFirst { it.trim().equals("[Interface]", true) }
        require(i >= 0) { "[Interface] section missing" }
        // Inserted directly after the header (header at index 0 puts it at index 1), so it falls
        // inside the Interface section.
        lines.add(i + 1, "IncludedApplications = ${c.packageName}")
        val config = Config.parse(lines.joinToString("\n").toByteArray().inputStream())
        require(config.peers.any { it.endpoint.isPresent }) { "no [Peer] with an Endpoint" }
        return config
    }

    @Throws(BadConfigException::class, IOException::class)
    fun save(c: Context, text: String) {
        prepare(c, text)
        // The raw text is stored, not the prepared config, so the injected line is never saved; a
        // failing prepare throws before anything is written.
        file(c).writeText(text)
    }

    fun remove(c: Context) { file(c).delete() }

    fun connect(c: Context) {
        // Throws if the file is missing or no longer parses.
        backend(c).setState(this, Tunnel.State.UP, prepare(c, file(c).readText()))
    }

    fun disconnect(c: Context) { backend(c).setState(this, Tunnel.State.DOWN, null) }

    // Any bytes received over the running tunnel count as a response from the server.
    fun serverResponded(c: Context) =
        isUp && backend(c).getStatistics(this).totalRx() > 0
}
