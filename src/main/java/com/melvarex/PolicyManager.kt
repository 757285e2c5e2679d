/*
 * Keeps the current filtering policy in memory and answers check() from it. At construction it
 * loads the policy from a cache file, or from a bundled seed if there is no usable cache. sync()
 * replaces the policy, either from the managed policy URL or from the account API. Account calls
 * go through api(), which turns every non-200 reply into an exception. sync(), signIn() and
 * signOut() synchronize on the manager, so a sign-in reset cannot interleave with a download, and
 * the volatile fields let any thread read the latest policy.
 */
package com.melvarex

import android.content.Context
import android.content.RestrictionsManager
import com.melvarex.PolicyCore.Parsed
import com.melvarex.PolicyCore.Policy
import com.melvarex.PolicyCore.Verdict
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class PolicyManager(private val ctx: Context) {
    private val cacheFile = File(ctx.filesDir, "policy-cache.json")
    private val metaFile = File(ctx.filesDir, "policy-meta.txt")
    /**
     * This is null only when neither the cache nor the seed parsed; check() then returns the
     * "no-policy" verdict.
     */
    @Volatile private var policy: Policy? = null
    @Volatile private var syncedAt: Long? = null
    @Volatile private var lastError: String? = null

    init {
        loadStart()
    }

    fun getPolicy() = policy
    fun getSyncedAt() = syncedAt
    fun getLastError() = lastError

    private fun loadStart() {
        // Load the cached policy first; fall back to the bundled seed-policy.json
        // when there is no usable cache.
        if (cacheFile.exists()) PolicyCore.parse(cacheFile.readText()).let {
            // A cache that fails to parse is ignored but not deleted. syncedAt is null when the
            // meta file is missing or does not hold a number.
            if (it is Parsed.Ok) { policy = it.policy; syncedAt = metaFile.takeIf { f -> f.exists() }?.readText()?.trim()?.toLongOrNull() }
        }
        if (policy == null) {
            try { ctx.assets.open("seed-policy.json").bufferedReader().use { it.readText() }.let { t ->
                PolicyCore.parse(t).let { r -> if (r is Parsed.Ok) policy = r.policy }
            } } catch (_: IOException) {} // no readable seed: stay without a policy
        }
    }

    // ── account ──────────────────────────────────────────────────────────────
    private val accountPrefs = ctx.getSharedPreferences("account", Context.MODE_PRIVATE)
    fun getUsername(): String? = accountPrefs.getString("user", null)
    private fun getToken(): String? = accountPrefs.getString("token", null)

    // Self-service accounts are allowed unless a managed policy_url restriction is set.
    fun accountsAllowed(): Boolean =
        (ctx.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager)
            .applicationRestrictions.getString("policy_url").isNullOrBlank()

    private fun apiUrl(route: String): String = URL(URL(config().policyUrl), "/api/account/$route").toString()

    /**
     * Returns the parsed JSON reply. A non-200 reply throws with the body's "error" text. An empty
     * or non-JSON body throws "server error" with the status code, even when the status is 200.
     */
    private fun api(method: String, route: String, body: JSONObject?, auth: String?): JSONObject {
        require(urlOk(config().policyUrl)) { "server must use https" }
        val c = URL(apiUrl(route)).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 15_000
        c.readTimeout = 15_000
        c.useCaches = false
        // Redirects are not followed, so a 3xx reply ends up as a non-200 error.
        c.instanceFollowRedirects = false
        if (auth != null) c.setRequestProperty("Authorization", "Bearer $auth")
        if (body != null) { c.doOutput = true; c.setRequestProperty("Content-Type", "application/json"); c.outputStream.use { it.write(body.toString().toByteArray()) } }
        val ok = c.responseCode == 200
        // errorStream can be null; a missing body becomes an empty string, which then fails JSON
        // parsing.
        val txt = (if (ok) c.inputStream else c.errorStream)?.use { it.readNBytesLimited(1_048_576) } ?: ""
        val json = try { JSONObject(txt) } catch (_: Exception) { throw IllegalStateException("server error ${c.responseCode}") }
        if (!ok) throw IllegalStateException(json.optString("error", "server error ${c.responseCode}"))
        return json
    }

    // The signed-in user's own list: the block list in blocklist mode, otherwise the allow list.
    fun mySites(): List<String> {
        val m = api("GET", "me", null, getToken())
        // This throws if the reply lacks "mode" or the chosen list; any mode other than
        // "blocklist" reads the allow list.
        val arr = m.getJSONArray(if (m.getString("mode") == "blocklist") "block" else "allow")
        return (0 until arr.length()).map { arr.getString(it) }
    }

    fun changeSite(add: Boolean, domain: String) {
        // The list is chosen from the locally held policy's mode, so with no policy yet the change
        // goes to the allow list.
        api(if (add) "POST" else "DELETE", "sites", JSONObject().put("list", if (policy?.mode == "blocklist") "block" else "allow").put("domain", domain), getToken())
    }

    private fun forget() {
        cacheFile.delete(); metaFile.delete()
        // This also clears the sync time and last error, leaving the seed policy (or none) until
        // the next sync.
        policy = null; syncedAt = null; lastError = null
        loadStart() // the cache is gone, so this re-reads the seed
    }

    @Synchronized fun signIn(user: String, password: String, create: Boolean) {
        // Store the new account's token, then drop the previous account's cached policy.
        val j = api("POST", if (create) "signup" else "login", JSONObject().put("username", user).put("password", password), null)
        // If api() throws, nothing is stored, and the previous account and its cached policy stay
        // in place.
        accountPrefs.edit().putString("user", j.getString("username")).putString("token", j.getString("token")).commit()
        forget()
    }
    @Synchronized fun signOut() { accountPrefs.edit().clear().commit(); forget() }

    // ── config ───────────────────────────────────────────────────────────────
    data class Config(val policyUrl: String, val refreshSeconds: Int)

    data class Status(val policy: Policy?, val syncedAt: Long?, val lastError: String?)

    fun config(): Config {
        val r = (ctx.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager).applicationRestrictions
        val url = r.getString("policy_url").let { if (it.isNullOrBlank()) BuildConfig.POLICY_URL else it }
        val min = r.getInt("refresh_minutes", 0).takeIf { it > 0 }
        /**
         * Minutes become seconds with a floor of 10. For example, 5 minutes gives 300, and a
         * missing, zero or negative value gives 30.
         */
        return Config(url, maxOf(10, min?.times(60) ?: BuildConfig.REFRESH_SECONDS))
    }

    // ── sync ─────────────────────────────────────────────────────────────────
    // https only, except plain http to localhost, 127.0.0.1, the emulator host 10.0.2.2 or *.localhost.
    private fun urlOk(u: String): Boolean = try {
        val x = URL(u)
        // An unparsable URL counts as not allowed; over http, "api.localhost" passes but
        // "localhost.example.com" does not.
        x.protocol == "https" || (x.protocol == "http" && (x.host == "localhost" || x.host == "127.0.0.1" || x.host == "10.0.2.2" || x.host.endsWith(".localhost")))
    } catch (_: Exception) { false }

    /**
     * Returns null on success or the error text, which is also kept in lastError; after a failure
     * the previous policy and sync time stay in place.
     */
    @Synchronized fun sync(): String? {
        return try {
            val cfg = config()
            if (!urlOk(cfg.policyUrl)) throw IllegalArgumentException("policy URL must be https")
            val auth = if (accountsAllowed()) getToken() else null // account policy only when no managed policy URL is set
            val c = URL(if (auth != null) apiUrl("policy") else cfg.policyUrl).openConnection() as HttpURLConnection
            if (auth != null) c.setRequestProperty("Authorization", "Bearer $auth")
            c.connectTimeout = 10_000
            c.readTimeout = 10_000
            c.useCaches = false
            c.instanceFollowRedirects = false
            // A rejected token is reported before the generic status check, and only when a token
            // was sent; the connection is released whatever the status.
            val body = try {
                if (c.responseCode == 401 && auth != null) throw IllegalStateException("please sign in again")
                check(c.responseCode == 200) { "HTTP ${c.responseCode}" }
                c.inputStream.use { it.readNBytesLimited(1_048_576) }
            } finally { c.disconnect() }
            val p = PolicyCore.parse(body).let { if (it is Parsed.Ok) it.policy else throw IllegalStateException("invalid policy: ${(it as Parsed.Err).message}") }
            val tmp = File(ctx.filesDir, "policy-cache.tmp")
            // The parsed policy is re-serialized to a temporary file and then renamed over the
            // cache, so a failed write leaves the previous cache file in place.
            tmp.writeText(p.toJson()); tmp.renameTo(cacheFile)
            val now = System.currentTimeMillis(); metaFile.writeText(now.toString())
            // Memory is updated only after both files are written.
            policy = p; syncedAt = now; lastError = null
            null
        } catch (e: Exception) {
            lastError = e.message ?: e.javaClass.simpleName
            lastError
        }
    }

    /**
     * Reads in 8 KiB chunks and throws once more than max bytes have arrived, so exactly 1,048,576
     * bytes pass and one more byte fails; the bytes are decoded as UTF-8.
     */
    private fun InputStream.readNBytesLimited(max: Int): String {
        val buf = ByteArrayOutputStream()
        val b = ByteArray(8192)
        var n: Int
        while (read(b).also { n = it } >= 0) { buf.write(b, 0, n)
            if (buf.size() > max) throw IllegalStateException("policy too large") }
        return buf.toString("UTF-8")
    }

    // ── check ────────────────────────────────────────────────────────────────
    fun check(url: String): Verdict = policy?.let { PolicyCore.check(it, url) } ?: Verdict(false, "no-policy")
}
