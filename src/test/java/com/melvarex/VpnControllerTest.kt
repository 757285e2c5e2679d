/*
 * Checks VpnController.prepare, which turns WireGuard config text into a config object. It keeps
 * the tunnel to this app alone, and it throws IllegalArgumentException with a message when the
 * [Interface] section or a peer with an Endpoint is absent.
 */
package com.melvarex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VpnControllerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val key = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8="
    private val peer = "[Peer]\nPublicKey = $key\nAllowedIPs = 0.0.0.0/0\n"

    @Test fun prepareTunnelsOnlyThisApp() {
        // The leading byte-order mark is accepted. The file's own ExcludedApplications and
        // IncludedApplications are replaced: included becomes just this package, and excluded
        // becomes empty.
        val config = VpnController.prepare(ctx, "\uFEFF[Interface]\nPrivateKey = $key\nExcludedApplications = a.b\nIncludedApplications = c.d\n${peer}Endpoint = 127.0.0.1:51820\n")
        assertEquals(setOf(ctx.packageName), config.`interface`.includedApplications)
        assertEquals(emptySet<String>(), config.`interface`.excludedApplications)
    }

    @Test fun prepareNeedsAnInterfaceAndAPeerEndpoint() {
        val noInterface = assertThrows(IllegalArgumentException::class.java) { VpnController.prepare(ctx, peer) }
        assertEquals("[Interface] section missing", noInterface.message)
        // The [Peer] here has no Endpoint, so it counts as no usable peer.
        val noEndpoint = assertThrows(IllegalArgumentException::class.java) { VpnController.prepare(ctx, "[Interface]\nPrivateKey = $key\n$peer") }
        assertEquals("no [Peer] with an Endpoint", noEndpoint.message)
    }
}
