/*
 * Turns a JSON policy document into a normalised Policy and judges URLs against it. parse
 * validates the schema version, mode, entry lists, revision and timestamp, then sends every domain
 * through normalizeDomainEntry and normalizeHost. check gets the URL's host from hostOf, which
 * also ends in normalizeHost, so policy entries and URL hosts share one canonical form before
 * suffix matching. Nothing is shared or mutable between calls.
 */
package com.melvarex

import java.net.IDN
import java.net.URLDecoder
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Policy logic for the Android client: parses and validates a policy document
 * and decides whether a URL is allowed under it.
 *
 *   mode:    allowlist | blocklist   (whitelist/blacklist accepted as aliases)
 *   allow:   ["*.google.com", "openai.com"]
 *   block:   ["reddit.com", "facebook.com"]
 *   revision: non-negative integer
 *
 * JSON access is validated explicitly; every validation failure throws
 * `IllegalArgumentException(msg)`, which `parse` turns into a `Parsed.Err`.
 */
object PolicyCore {
    /**
     * toJson writes schemaVersion 1 and the canonical key names, so its output is accepted again
     * by parse.
     */
    data class Policy(val revision: Int, val publishedAt: String?, val mode: String,
                      val allow: List<String>, val block: List<String>) {
        /** JSON string for the config file. */
        fun toJson(): String = JSONObject()
            .put("schemaVersion", 1)
            .put("revision", revision)
            .put("publishedAt", publishedAt ?: JSONObject.NULL)
            .put("mode", mode)
            .put("allow",  JSONArray(allow))
            .put("block", JSONArray(block))
            .toString()
    }

    sealed class Parsed {
        data class Ok(val policy: Policy) : Parsed()
        data class Err(val message: String) : Parsed()
    }

    /**
     * Caps the combined count of raw allow and block entries, checked before deduplication.
     */
    private const val MAX_ENTRIES = 10000

    /** Trim, lowercase, IDNA-encode, and canonicalise an IPv4 literal (short
     *  forms, octal 010, hex 0x8). */
    fun normalizeHost(input: String): String {
        var h = input.trim().lowercase()
        while (h.endsWith(".")) h = h.dropLast(1)
        if (h.isEmpty()) throw IllegalArgumentException("empty host")
        // Bracketed IPv6 literal: pass through.
        if (h.startsWith("[")) return h
        // Unicode labels become punycode; any failure becomes IllegalArgumentException, so parse
        // reports Err and hostOf returns null.
        h = try {
            IDN.toASCII(h, IDN.ALLOW_UNASSIGNED).lowercase()
        } catch (e: Exception) {
            throw IllegalArgumentException("invalid host: $input")
        }
        // Trailing dots are stripped again so the returned host never ends in a dot.
        while (h.endsWith(".")) h = h.dropLast(1)
        return ipv4(h) ?: h
    }

    /** Dotted-quad form of a numeric IPv4 host, or null if `h` is not one. */
    private fun ipv4(h: String): String? {
        val parts = h.split(".")
        val last = parts.last()
        val isNumericLiteral =
            last.matches(Regex("[0-9]+")) || last.startsWith("0x")
        if (!isNumericLiteral) return null
        if (parts.size > 4) return null
        val nums = parts.map { p ->
            try {
                when {
                    p.startsWith("0x") -> (p.substring(2).ifEmpty { "0" }).toLong(16)
                    p.length > 1 && p.startsWith("0") -> p.toLong(8)
                    else -> p.toLong()
                }
            } catch (e: NumberFormatException) {
                return null
            }
        }
        val tail = nums.last()
        if (tail >= Math.pow(256.0, (5 - parts.size).toDouble()).toLong()) return null
        var v = tail
        for (i in 0 until nums.size - 1) {
            // Every leading part must fit in one byte.
            if (nums[i] > 255) return null
            v += nums[i] shl (8 * (3 - i))
        }
        val a = (v shr 24) and 0xffL
        val b = (v shr 16) and 0xffL
        val c = (v shr 8) and 0xffL
        val d = v and 0xffL
        return "$a.$b.$c.$d"
    }

    /**
     * One "*." prefix and any leading dots are removed, so "*.google.com" and "google.com" both
     * yield "google.com"; subdomains are covered by matches anyway.
     */
    fun normalizeDomainEntry(entry: String): String {
        var e = entry.trim()
        if (e.startsWith("*.")) e = e.substring(2)
        while (e.startsWith(".")) e = e.substring(1)
        // URL punctuation, whitespace and brackets are rejected, which also excludes IPv6 literals
        // from entries.
        val invalid = e.isEmpty() || e.any {
            it.isWhitespace() || "/\\?#@:%[]".contains(it)
        }
        if (invalid) throw IllegalArgumentException("invalid domain: $entry")
        val host = normalizeHost(e)
        if (host.length > 253) throw IllegalArgumentException("domain too long")
        for (label in host.split(".")) {
            // Labels may contain underscores but must not start or end with a hyphen.
            val labelRe = Regex("[a-z0-9_]([a-z0-9_-]*[a-z0-9_])?")
            if (!labelRe.matches(label) || label.length > 63) {
                throw IllegalArgumentException("invalid label in: $entry")
            }
        }
        return host
    }

    private fun strings(o: JSONObject, names: List<String>): List<String> {
        // The first key present wins and later aliases are ignored; no key at all gives an empty
        // list.
        val key = names.firstOrNull { o.has(it) } ?: return emptyList()
        if (o.get(key) !is JSONArray) throw IllegalArgumentException("$key must be an array")
        val a = o.get(key) as JSONArray
        val out = ArrayList<String>(a.length())
        for (i in 0 until a.length()) {
            val v = a.get(i)
            if (v !is String) throw IllegalArgumentException("domain entry must be a string")
            out.add(v)
        }
        return out
    }

    fun parse(raw: String): Parsed = try {
        val o = JSONObject(raw)
        // A missing schemaVersion counts as 1.
        val ver = if (o.has("schemaVersion")) o.get("schemaVersion") else 1
        // Only an Int 1 is accepted; "1" or 1.0 is a mismatch.
        if (ver !is Int || ver != 1) throw IllegalArgumentException("unsupported schemaVersion")
        // Mode keys are tried in this order, so "mode" overrides "policyMode" and "type".
        val modeKey = listOf("mode", "policyMode", "type").firstOrNull { o.has(it) }
        val modeVal = if (modeKey != null) o.get(modeKey) else null
        if (modeVal !is String) throw IllegalArgumentException("mode missing")
        var mode = modeVal.lowercase()
        // Accept the legacy aliases.
        if (mode == "whitelist") mode = "allowlist"
        if (mode == "blacklist") mode = "blocklist"
        if (mode != "allowlist" && mode != "blocklist") throw IllegalArgumentException("bad mode")
        val allow = strings(o, listOf("allow", "allowed", "allowedDomains", "allowlist", "whitelist"))
        val block = strings(o, listOf("block", "blocked", "blockedDomains", "blocklist", "blacklist"))
        if (allow.size + block.size > MAX_ENTRIES) throw IllegalArgumentException("too many entries")
        // Any non-Int value, such as 1.5 or "3", is rejected; a missing revision is 0.
        val rev = if (!o.has("revision")) 0 else (o.get("revision").let { it as? Int }
            ?: throw IllegalArgumentException("revision must be an integer"))
        if (rev < 0) throw IllegalArgumentException("revision must be non-negative")
        // An empty timestamp is stored as null, and so is a JSON null (which toJson writes), which
        // Android's optString would turn into the text "null".
        val publishedAt = if (o.isNull("publishedAt")) null else o.optString("publishedAt", "").ifEmpty { null }
        // Deduplication runs after normalisation, so "Example.com" and "*.example.com" collapse
        // into one entry.
        fun dedupSorted(xs: List<String>) = xs.map { normalizeDomainEntry(it) }
            .distinct().sorted()
        Parsed.Ok(Policy(rev, publishedAt, mode,
            dedupSorted(allow),
            dedupSorted(block)))
    } catch (e: Exception) {
        // Every exception, including malformed JSON, becomes Err with its message or, failing
        // that, the exception class name.
        Parsed.Err(e.message ?: e.javaClass.simpleName)
    }

    // ---------------------------------------------------------------------
    // hostOf — restricted host extraction for absolute http/https URLs.
    // ---------------------------------------------------------------------
    // Anything it cannot interpret yields null, which `check` treats as a deny.
    //   - scheme must be http: or https:
    //   - strips optional userinfo (user:pass@) and optional port; keeps a
    //     bracketed IPv6 literal
    //   - a percent-encoded host is decoded before normalisation
    //   - everything after host (path/query/fragment) is not checked here
    fun hostOf(url: String): String? {
        val noControl = url.filter { it != '\t' && it != '\n' && it != '\r' }  // tabs and line breaks are ignored
        // The scheme is matched case-insensitively and must be followed by "//".
        val schemeMatch = Regex("^(?i)(https?)://(.*)$").find(noControl.trim()) ?: return null
        val rest = schemeMatch.groupValues[2]
        // A backslash also ends the authority, as do '/', '?' and '#'.
        var hostport = rest.takeWhile { it != '/' && it != '\\' && it != '?' && it != '#' }
        hostport = hostport.substringAfterLast('@')                              // strip userinfo
        var host: String
        if (hostport.startsWith("[")) {
            // For a bracketed literal everything after ']' is dropped, including any port.
            host = hostport.substringBefore("]") + "]"
        } else {
            host = hostport.substringBefore(':')                                  // drop port
        }
        // Decoding happens only when a '%' is present; decoded text still goes through
        // normalizeHost.
        if (host.contains('%')) {
            host = try {
                URLDecoder.decode(host, "UTF-8")
            } catch (e: Exception) {
                return null
            }
        }
        return try { normalizeHost(host) } catch (e: Exception) { null }
    }

    /**
     * Matching is on a label boundary: "notexample.com" does not match "example.com", but
     * "a.example.com" does.
     */
    private fun matches(host: String, d: String): Boolean =
        host == d || host.endsWith(".$d")

    data class Verdict(val allowed: Boolean, val reason: String)

    fun check(p: Policy, url: String): Verdict {
        val host = hostOf(url) ?: return Verdict(false, "invalid-or-non-web-url")
        // The block list is checked first, so a blocked host is denied even when it also appears
        // in the allow list.
        if (p.block.any { matches(host, it) }) return Verdict(false, "blocked")
        if (p.mode == "allowlist")
            return if (p.allow.any { matches(host, it) }) Verdict(true, "allowed")
                   else Verdict(false, "not-in-allowlist")
        // In blocklist mode every host that was not blocked is allowed.
        return Verdict(true, "not-blocked")
    }
}
