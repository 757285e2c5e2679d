/*
 * Defines two integer request codes, a list of tile tint colours and a matcher that recognises ad
 * and tracker hosts by domain suffix, and the activity that uses them: the browser's one screen,
 * built in code, which opens only what PolicyManager.check allows, keeps the policy synced and
 * reaches the account and VPN jobs through the shield's menu.
 */
package com.melvarex

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.wireguard.config.BadConfigException
import java.io.ByteArrayInputStream
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.Executors

private const val REQ_VPN = 10

private const val REQ_CONFIG = 11

private val TILE_TINTS: List<Int> = listOf("#E3EDC7", "#F6E2C8", "#D5E8E0", "#F1D9D3", "#E2DDF0").map(Color::parseColor)

// Ad and tracker domains; a host matches the domain itself or any of its subdomains.
private val AD_HOSTS: List<String> = listOf(
    "doubleclick.net",
    "googlesyndication.com",
    "googleadservices.com",
    "adservice.google.com",
    "adnxs.com",
    "adsrvr.org",
    "taboola.com",
    "outbrain.com",
    "criteo.com",
    "criteo.net",
    "amazon-adsystem.com",
    "pubmatic.com",
    "rubiconproject.com",
    "openx.net",
    "scorecardresearch.com",
    "moatads.com",
    "adform.net",
    "smartadserver.com",
    "popads.net",
    "propellerads.com",
)

/**
 * "ads.criteo.com" matches through the ".criteo.com" suffix, but "notcriteo.com" does not, because
 * a dot must come before the listed domain; null never matches.
 */
private fun isAd(host: String?): Boolean = host != null && AD_HOSTS.any { host == it || host.endsWith(".$it") }

class MainActivity : Activity() {
    private lateinit var policy: PolicyManager
    private lateinit var web: WebView
    private lateinit var home: View
    private lateinit var status: TextView
    private lateinit var message: TextView
    private lateinit var tiles: LinearLayout
    private lateinit var shield: Button
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()

    // Syncs now, then again every config().refreshSeconds until onStop.
    private val syncLoop = object : Runnable {
        override fun run() {
            sync()
            main.postDelayed(this, policy.config().refreshSeconds * 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        policy = PolicyManager(this)
        val address = EditText(this).apply {
            hint = "Address"; contentDescription = "Address"; isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_GO
            setOnEditorActionListener { v, _, _ -> open(v.text.toString()); true }
        }
        web = WebView(this).apply { contentDescription = "Page"; webViewClient = Client(); visibility = View.GONE }
        status = text(Theme.muted).apply { contentDescription = "Status" }
        message = text(Theme.warn).apply { contentDescription = "Message"; visibility = View.GONE }
        tiles = column()
        val logo = ImageView(this).apply { setImageResource(R.drawable.logo); outlineProvider = OvalOutlineProvider(); clipToOutline = true }
        home = ScrollView(this).apply { addView(column(logo, status, tiles).apply { setPadding(32, 32, 32, 32) }) }
        shield = button(R.drawable.ic_shield, "VPN") { menu() }
        val bar = LinearLayout(this).apply {
            setBackgroundColor(Theme.card)
            listOf(button(R.drawable.ic_back, "Back") { if (web.canGoBack()) { web.goBack(); page(true) } },
                button(R.drawable.ic_forward, "Forward") { if (web.canGoForward()) { web.goForward(); page(true) } },
                button(R.drawable.ic_refresh, "Refresh") { web.reload() },
                button(R.drawable.ic_home, "Home") { page(false) },
                shield).forEach { addView(it, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)) }
        }
        val content = FrameLayout(this).apply { addView(home); addView(web) }
        setContentView(column(bar, address, message).apply {
            setBackgroundColor(Theme.bg)
            addView(content, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        })
        refresh()
    }

    override fun onStart() { super.onStart(); main.post(syncLoop) }
    override fun onStop() { main.removeCallbacks(syncLoop); super.onStop() }
    override fun onDestroy() { worker.shutdown(); super.onDestroy() }

    private fun text(color: Int) = TextView(this).apply { setTextColor(color); setPadding(16, 16, 16, 16) }

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach { addView(it) }
    }

    private fun button(icon: Int, word: String, click: () -> Unit) = Button(this).apply {
        text = word; textSize = 11f; isAllCaps = false; setTextColor(Theme.green); setBackgroundColor(Theme.card)
        setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
        setOnClickListener { click() }
    }

    private fun page(shown: Boolean) {
        web.visibility = if (shown) View.VISIBLE else View.GONE
        home.visibility = if (shown) View.GONE else View.VISIBLE
    }

    private fun say(text: String?) {
        message.text = text
        message.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    // Every address goes through the policy; a denied one shows the verdict's reason.
    private fun allowed(url: String): Boolean {
        val verdict = policy.check(url)
        if (!verdict.allowed) say("Not opened: ${verdict.reason}")
        return verdict.allowed
    }

    // A bare domain gets https://.
    private fun open(input: String) {
        val url = input.trim().let { if (it.contains("://")) it else "https://$it" }
        if (!allowed(url)) return
        say(null)
        page(true)
        web.loadUrl(url)
    }

    private inner class Client : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = !allowed(request.url.toString())

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            if (isAd(request.url.host)) WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0))) else null
    }

    /** Runs job off the main thread; back on it, hands on the result or shows the failure, then refreshes the screen. */
    private fun <T> work(job: () -> T, then: (T) -> Unit = {}) = worker.execute {
        val result = runCatching(job)
        main.post {
            result.onSuccess(then).onFailure { e ->
                say(if (e is BadConfigException) "Bad VPN config: ${e.section} ${e.location} ${e.reason}" else e.message ?: e.javaClass.simpleName)
            }
            refresh()
        }
    }

    private fun sync() = work({ policy.sync() })

    // The status line, the tiles of the allow list and the shield's VPN state.
    private fun refresh() {
        val p = policy.getPolicy()
        val synced = policy.getSyncedAt()?.let { "synced ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it))}" }
        status.text = listOfNotNull(p?.let { "${it.mode}, revision ${it.revision}" } ?: "no policy",
            policy.getLastError()?.let { "sync failed: $it" } ?: synced ?: "waiting for sync",
            policy.getUsername()?.let { "signed in as $it" }).joinToString(" · ")
        tiles.removeAllViews()
        p?.allow.orEmpty().forEachIndexed { i, domain ->
            tiles.addView(text(Theme.ink).apply {
                text = domain
                setBackgroundColor(TILE_TINTS[i % TILE_TINTS.size])
                setOnClickListener { open("https://$domain") }
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 16 })
        }
        val (word, color) = when {
            !VpnController.isUp -> "VPN off" to Theme.line
            VpnController.serverResponded(this) -> "VPN ok" to Theme.green
            else -> "VPN up" to Theme.warn
        }
        shield.text = word
        shield.compoundDrawableTintList = ColorStateList.valueOf(color)
    }

    private fun menu() {
        val items = linkedMapOf<String, () -> Unit>("Sync now" to ::sync)
        if (policy.accountsAllowed()) {
            if (policy.getUsername() == null) {
                items["Sign in"] = { account(false) }
                items["Create account"] = { account(true) }
            } else {
                items["My sites"] = ::mySites
                items["Sign out"] = { work({ policy.signOut() }) }
            }
        }
        items["Import VPN config"] = {
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_CONFIG)
        }
        if (VpnController.hasConfig(this)) {
            if (VpnController.isUp) items["Disconnect"] = { work({ VpnController.disconnect(this) }) }
            else items["Connect"] = { VpnService.prepare(this)?.let { startActivityForResult(it, REQ_VPN) } ?: onActivityResult(REQ_VPN, RESULT_OK, null) }
            items["Remove VPN config"] = { VpnController.remove(this); refresh() }
        }
        val actions = items.values.toList()
        AlertDialog.Builder(this).setItems(items.keys.toTypedArray()) { _, i -> actions[i]() }.show()
    }

    private fun account(create: Boolean) {
        val user = EditText(this).apply { hint = "Username" }
        val password = EditText(this).apply { hint = "Password"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val label = if (create) "Create account" else "Sign in"
        AlertDialog.Builder(this).setTitle(label).setView(column(user, password)).setPositiveButton(label) { _, _ ->
            work({ policy.signIn(user.text.toString(), password.text.toString(), create); policy.sync() }) { say(null) }
        }.show()
    }

    private fun mySites() = work({ policy.mySites() }) { sites ->
        val domain = EditText(this).apply { hint = "example.com" }
        AlertDialog.Builder(this).setTitle("My sites (tap one to remove it)")
            .setItems(sites.toTypedArray()) { _, i -> changeSite(false, sites[i]) }
            .setView(domain).setPositiveButton("Add") { _, _ -> changeSite(true, domain.text.toString().trim()) }
            .show()
    }

    private fun changeSite(add: Boolean, domain: String): Unit = work({ policy.changeSite(add, domain); policy.sync() }) { mySites() }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != RESULT_OK) return
        if (requestCode == REQ_VPN) work({ VpnController.connect(this) })
        val uri = data?.data
        if (requestCode == REQ_CONFIG && uri != null) work({
            VpnController.save(this, contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() })
        }) { say("VPN config imported") }
    }
}
