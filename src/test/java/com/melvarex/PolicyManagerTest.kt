/*
 * Exercises PolicyManager in a Robolectric application: where its first policy comes from, how
 * sync follows the managed policy_url or the signed-in account, and how failed syncs keep the last
 * good policy. sync returns null on success and an error text otherwise, and check answers from
 * whatever policy is current. A new PolicyManager on the same context picks up what an earlier one
 * stored, which the tests use to check persistence.
 */
package com.melvarex

import android.os.Bundle
import com.melvarex.PolicyCore.Policy
import com.melvarex.PolicyCore.Verdict
import com.melvarex.stub.PolicyServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PolicyManagerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * The server reads this file on each request, so rewriting it changes what the next sync
     * fetches.
     */
    private val served = File.createTempFile("policy", ".json")

    init {
        // Clears managed restrictions so each test starts with the build's default URL and refresh
        // interval.
        restrict()
    }

    @Test fun startsFromSeedThenFromCache() {
        // With no cache and no restrictions, the reason not-blocked shows the seed policy is in
        // blocklist mode.
        assertEquals(Verdict(true, "not-blocked"), PolicyManager(ctx).check("https://example.com/"))
        // A cache file written before construction replaces the seed for any manager built
        // afterwards.
        File(ctx.filesDir, "policy-cache.json").writeText(Policy(4, null, "allowlist", listOf("example.com"), emptyList()).toJson())
        val cached = PolicyManager(ctx)
        assertEquals(4, cached.getPolicy()!!.revision)
        assertEquals(Verdict(false, "not-in-allowlist"), cached.check("https://other.org/"))
    }

    @Test fun managedSyncFollowsTheServedFile() {
        served.writeText("""{"mode": "allowlist", "revision": 7, "allow": ["example.com"]}""")
        val server = PolicyServer(served, 0).start()
        try {
            restrict(Bundle().apply { putString("policy_url", "http://127.0.0.1:${server.port}/policy.json") })
            val pm = PolicyManager(ctx)
            assertNull(pm.sync())
            assertEquals(Verdict(true, "allowed"), pm.check("https://www.example.com/"))
            assertEquals(Verdict(false, "not-in-allowlist"), pm.check("https://other.org/"))
            // A fresh manager sees revision 7 without syncing, so the synced policy was stored.
            assertEquals(7, PolicyManager(ctx).getPolicy()!!.revision)
        } finally {
            server.stop()
        }
    }

    @Test fun accountPolicySyncsWithItsToken() {
        // var because the server is replaced partway through. The account API is reached over
        // HTTPS on 443, so the server gets the key store.
        var server = PolicyServer(served, 443, File("target/stub.p12")).start()
        try {
            val pm = PolicyManager(ctx)
            // The later call with false gets the login route's 401 message, so true here takes the
            // signup route.
            pm.signIn("ann", "secret", true)
            pm.changeSite(true, "reddit.com")
            assertNull(pm.sync())
            assertEquals(Verdict(false, "blocked"), pm.check("https://reddit.com/"))
            assertEquals(listOf("reddit.com"), pm.mySites())
            pm.changeSite(false, "reddit.com")
            assertEquals(emptyList<String>(), pm.mySites())
            // The server's error text becomes the exception message unchanged.
            val wrong = assertThrows(IllegalStateException::class.java) { pm.signIn("ann", "wrong", false) }
            assertEquals("wrong username or password", wrong.message)
            server.stop()
            // Restarting empties the server's in-memory tokens, so the stored token now gets 401
            // and sync asks for a new sign-in.
            server = PolicyServer(served, 443, File("target/stub.p12")).start() // knows no token now
            assertEquals("please sign in again", pm.sync())
            pm.signOut()
            assertNull(pm.getUsername())
            // After signOut the account's block list no longer applies, so reddit.com passes
            // again.
            assertEquals(Verdict(true, "not-blocked"), pm.check("https://reddit.com/"))
        } finally {
            server.stop()
        }
    }

    @Test fun configTurnsMinutesIntoSecondsWithBuildDefaults() {
        assertEquals(PolicyManager.Config(BuildConfig.POLICY_URL, BuildConfig.REFRESH_SECONDS), PolicyManager(ctx).config())
        restrict(Bundle().apply { putInt("refresh_minutes", 5) })
        // 5 minutes times 60 gives 300 seconds.
        assertEquals(300, PolicyManager(ctx).config().refreshSeconds)
    }

    @Test fun failedSyncsKeepThePolicyAndReportTheError() {
        served.writeText("""{"mode": "blocklist", "revision": 3}""")
        val server = PolicyServer(served, 0).start()
        try {
            val pm = PolicyManager(ctx)
            fun syncFrom(url: String): String? {
                restrict(Bundle().apply { putString("policy_url", url) })
                return pm.sync()
            }
            // Plain http to a non-loopback host is refused, while the loopback name on the next
            // line is accepted over http.
            assertEquals("policy URL must be https", syncFrom("http://localhost.example.com/policy.json"))
            assertNull(syncFrom("http://localhost:${server.port}/policy.json"))
            served.writeText("""{"mode": "greylist"}""")
            assertEquals("invalid policy: bad mode", pm.sync())
            // 1,048,577 bytes are rejected by size before the JSON is judged.
            served.writeText(" ".repeat(1_048_577))
            assertEquals("policy too large", pm.sync())
            // Any other path needs a token, and PolicyServer answers 401 without one.
            assertEquals("HTTP 401", syncFrom("http://localhost:${server.port}/elsewhere"))
            // Revision 3 from the last good sync survives the three failures, while lastError
            // holds the latest one.
            assertEquals(3, pm.getPolicy()!!.revision)
            assertEquals("HTTP 401", pm.getLastError())
        } finally {
            server.stop()
        }
    }
}
