/*
 * Pins PolicyCore's pure functions. parse turns JSON text into either Ok holding a Policy or Err
 * holding a message, and hostOf reduces a URL to a canonical host or null. check applies a Policy
 * to a URL through that host and gives a Verdict of an allowed flag and a reason. Examples cover
 * parse's error messages, its alias and entry normalising, a round trip through toJson, host
 * canonicalising and the order of block and allow checks.
 */
package com.melvarex

import com.melvarex.PolicyCore.Parsed
import com.melvarex.PolicyCore.Policy
import com.melvarex.PolicyCore.Verdict
import com.melvarex.PolicyCore.check
import com.melvarex.PolicyCore.hostOf
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PolicyCoreTest {
    /**
     * A wrong variant raises ClassCastException, which fails the test.
     */
    private fun err(raw: String) = (PolicyCore.parse(raw) as Parsed.Err).message
    private fun ok(raw: String) = (PolicyCore.parse(raw) as Parsed.Ok).policy

    @Test fun parseRejectsBadDocuments() {
        assertEquals("unsupported schemaVersion", err("""{"schemaVersion": "1", "mode": "allowlist"}"""))
        assertEquals("mode missing", err("""{"allow": []}"""))
        assertEquals("bad mode", err("""{"mode": "greylist"}"""))
        assertEquals("allow must be an array", err("""{"mode": "allowlist", "allow": "a.com"}"""))
        assertEquals("domain entry must be a string", err("""{"mode": "allowlist", "block": [1]}"""))
        assertEquals("revision must be an integer", err("""{"mode": "allowlist", "revision": 1.5}"""))
        assertEquals("revision must be non-negative", err("""{"mode": "allowlist", "revision": -1}"""))
        // 10001 generated domains exceed the entry limit, even though each entry is valid.
        assertEquals("too many entries", err("""{"mode": "allowlist", "block": ${JSONArray(List(10001) { "d$it.com" })}}"""))
        assertEquals("invalid domain: a/b.com", err("""{"mode": "allowlist", "allow": ["a/b.com"]}"""))
        assertEquals("invalid label in: -a.com", err("""{"mode": "allowlist", "allow": ["-a.com"]}"""))
    }

    @Test fun parseNormalisesAliasesAndEntriesAndReadsItsOwnJson() {
        // From the expected Policy, policyMode wins over type, and Blacklist becomes blocklist.
        // allowedDomains is read as allow and blocked as block, while the blocklist key is not
        // read. "*.Example.com" and "example.com." both reduce to example.com, so allow becomes
        // the sorted, de-duplicated [b.org, example.com]. The missing revision gives 0.
        val p = ok("""{"policyMode": "Blacklist", "type": "allowlist", "allowedDomains": ["*.Example.com", "example.com.", "b.org"],
            "blocked": ["ads.b.org"], "blocklist": ["ignored.com"]}""")
        assertEquals(Policy(0, null, "blocklist", listOf("b.org", "example.com"), listOf("ads.b.org")), p)
        assertEquals(p, ok(p.toJson()))
    }

    @Test fun hostOfTakesTheCanonicalHostOfWebUrls() {
        // Whitespace, including the tab inside the host, is dropped, and scheme and host are
        // lowercased. Userinfo, port, trailing dot and everything after the host are removed.
        assertEquals("example.com", hostOf(" HTTPS://user:pw@Exa\tmple.COM.:8080/path?q#f"))
        // A backslash ends the host as a slash would, so the part after @ is not taken as the
        // host.
        assertEquals("a.com", hostOf("http://a.com\\@evil.com/"))
        assertEquals("[::1]", hostOf("http://[::1]:80/"))
        assertEquals("example.com", hostOf("https://%65xample.com/"))
        assertEquals("xn--bcher-kva.de", hostOf("https://bücher.de/"))
        // IPv4 shorthand is expanded: in 127.1 the last part fills the remaining three bytes.
        assertEquals("127.0.0.1", hostOf("http://127.1/"))
        assertEquals("10.0.0.8", hostOf("http://012.0.0.0x8/"))
        assertEquals("1.2.3.4", hostOf("http://0x01020304/"))
        assertEquals("1.2.3.256", hostOf("http://1.2.3.256/"))
        // bad is passed as the assertion message, so a failure names the input.
        for (bad in listOf("ftp://a.com/", "https:a.com", "https:///path", "https://%zz.com/")) assertNull(bad, hostOf(bad))
    }

    @Test fun checkBlocksFirstOnLabelBoundaries() {
        val allow = Policy(1, null, "allowlist", listOf("example.com"), listOf("ads.example.com"))
        assertEquals(Verdict(true, "allowed"), check(allow, "https://www.example.com/"))
        // x.ads.example.com matches both lists, and block wins because it is checked first.
        assertEquals(Verdict(false, "blocked"), check(allow, "https://x.ads.example.com/"))
        // notexample.com does not match example.com, because a match must start at a label
        // boundary.
        assertEquals(Verdict(false, "not-in-allowlist"), check(allow, "https://notexample.com/"))
        assertEquals(Verdict(false, "invalid-or-non-web-url"), check(allow, "javascript:alert(1)"))
        assertEquals(Verdict(true, "not-blocked"), check(allow.copy(mode = "blocklist"), "https://other.org/"))
    }
}
