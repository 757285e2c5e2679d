/*
 * Drives MainActivity end to end under Robolectric against a PolicyServer on port 443, which
 * serves the policy file and the account API and echoes UDP datagrams. JUnit builds a new instance
 * for each test, so each test gets its own server and an activity that has already finished its
 * first sync, and the server is stopped afterwards. Helpers find views by their visible words,
 * pick VPN-menu items by label, fill the sign-in dialog and answer the file picker. Tests then
 * idle the main looper until the expected words appear.
 */
package com.melvarex

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.melvarex.stub.PolicyServer
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Property initializers and init run in declaration order, so the server is listening before
     * the activity's first sync starts.
     */
    private val server = PolicyServer(File("stubs/server/policy.json"), 443, File("target/stub.p12")).start()
    private val activity: MainActivity

    /**
     * The bundle always carries policy_url, even for the default null, in which case the key is
     * present with a null value.
     */
    private fun restrict(policyUrl: String? = null) = restrict(Bundle().apply { putString("policy_url", policyUrl) })

    /**
     * The steps run in order: set the restrictions, build the activity through create, resume and
     * visible with setup(), then block until the status reads synced. If the status never gets
     * there, idleUntil throws from the constructor.
     */
    init {
        restrict()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { "synced" in status().text }
    }

    @After fun stop() = server.stop()

    private fun status() = activity.view<TextView>("Status")

    /**
     * onEditorAction fires the field's editor-action listener as the keyboard's action key would,
     * so the typed address is submitted.
     */
    private fun go(address: String) = activity.view<EditText>("Address").run { setText(address); onEditorAction(0) }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Dialogs are compared by identity, so this waits for a newly shown dialog even when it has
     * the same items as the old one. It throws if none appears within idleUntil's limit.
     */
    private fun nextDialog(): AlertDialog {
        val before = dialog()
        idleUntil { dialog() !== before }
        return dialog()
    }

    /**
     * The item must be in the menu as currently built, and that menu changes with sign-in state
     * and restrictions.
     */
    private fun choose(item: String) {
        activity.view<TextView>("VPN").performClick()
        shadowOf(dialog()).run { clickOnItem(items.indexOf(item)) }
    }

    /**
     * view() throws on no match because first() is called on an empty list, and runCatching turns
     * that throw into false.
     */
    private fun shows(words: String) = runCatching { activity.view<TextView>(words) }.isSuccess

    private fun signIn(item: String, user: String, password: String) {
        choose(item)
        // The sign-in dialog's custom view is assumed to hold the username at child 0 and the
        // password at child 1.
        val fields = shadowOf(dialog()).view as ViewGroup
        (fields.getChildAt(0) as EditText).setText(user)
        (fields.getChildAt(1) as EditText).setText(password)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * Choosing import starts a picker for a result. The test takes that started intent and answers
     * it with RESULT_OK and a file URI to a temp file holding config.
     */
    private fun import(config: String) {
        choose("Import VPN config")
        val file = File.createTempFile("vpn", ".conf").apply { writeText(config) }
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test fun syncsAtStartAndEveryRefreshInterval() {
        assertTrue(status().text.startsWith("allowlist, revision 1 · synced"))
        assertEquals("gutenberg.org", activity.view<TextView>("gutenberg.org").text)
        // Port 0 lets the system choose a free port, which is read back through managed.port. This
        // server uses plain HTTP with no key store.
        val managed = PolicyServer(File.createTempFile("policy", ".json").apply { writeText("""{"mode": "blocklist", "revision": 5}""") }, 0).start()
        restrict("http://127.0.0.1:${managed.port}/policy.json")
        // Advancing the looper clock by exactly one refresh interval runs the scheduled sync
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(BuildConfig.REFRESH_SECONDS.toLong()))
        idleUntil { shows("blocklist, revision 5") }
        managed.stop()
    }

    @Test fun aManagedPolicyUrlHidesTheAccountEntries() {
        restrict(BuildConfig.POLICY_URL)
        activity.view<TextView>("VPN").performClick()
        // With a managed URL set, only two entries remain, so the account entries are not offered.
        assertEquals(listOf("Sync now", "Import VPN config"), shadowOf(dialog()).items.map(CharSequence::toString))
    }

    @Test fun opensOnlyWhatThePolicyAllows() {
        go("example.com")
        assertEquals("Not opened: not-in-allowlist", activity.view<TextView>("Message").text)
        go("en.wikipedia.org")
        val web = activity.view<WebView>("Page")
        assertEquals("https://en.wikipedia.org", shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        // true means the app took over the navigation, so the WebView does not load it. The
        // refused host's reason is then shown in Message.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://ads.wikipedia.org/")))
        assertEquals("Not opened: blocked", activity.view<TextView>("Message").text)
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://www.gutenberg.org/")))
        activity.view<TextView>("Home").performClick()
        activity.view<TextView>("openstreetmap.org").performClick()
        assertEquals("https://openstreetmap.org", shadowOf(web).lastLoadedUrl)
    }

    @Test fun adRequestsGetAnEmptyAnswer() {
        go("wikipedia.org")
        val web = activity.view<WebView>("Page")
        val client = shadowOf(web).webViewClient
        // The intercepted response has an empty body, so read() gives -1 at once. A null return,
        // as on the next line, leaves the load to the WebView.
        assertEquals(-1, client.shouldInterceptRequest(web, request("https://stats.g.doubleclick.net/x.js"))!!.data.read())
        assertNull(client.shouldInterceptRequest(web, request("https://wikipedia.org/logo.png")))
    }

    @Test fun signUpShowsTheAccountAndItsPolicy() {
        signIn("Create account", "ann", "secret")
        idleUntil { shows("signed in as ann") }
        // A new account on PolicyServer starts in blocklist mode at revision 0, and that account
        // policy replaces the managed one.
        assertTrue(status().text.startsWith("blocklist, revision 0 · synced"))
        choose("Sign out")
        idleUntil { !shows("signed in") }
    }

    @Test fun mySitesAddsAndRemovesSites() {
        signIn("Create account", "ann", "secret")
        idleUntil { shows("signed in as ann") }
        choose("My sites")
        // My sites first shows a text field. Pressing the positive button adds the site, and the
        // dialog comes back listing the sites.
        var sites = nextDialog()
        (shadowOf(sites).view as EditText).setText("reddit.com")
        sites.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        sites = nextDialog()
        assertEquals(listOf("reddit.com"), shadowOf(sites).items.map(CharSequence::toString))
        go("reddit.com")
        assertEquals("Not opened: blocked", activity.view<TextView>("Message").text)
        // Clicking a listed site removes it. PolicyServer raises the revision once per change, so
        // the revision goes from 0 to 1 on add and to 2 on remove.
        shadowOf(sites).clickOnItem(0)
        assertEquals(0, shadowOf(nextDialog()).items.size)
        assertTrue(status().text.startsWith("blocklist, revision 2"))
    }

    @Test fun aWrongPasswordShowsTheServersError() {
        signIn("Sign in", "ann", "wrong")
        // The text shown is the server's 401 error message for login.
        idleUntil { shows("wrong username or password") }
    }

    @Test fun importsConnectsAndDisconnects() {
        val key = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8="
        import("[Interface]\nPrivateKey = nokey\n")
        idleUntil { shows("Bad VPN config") }
        assertFalse(VpnController.hasConfig(activity))
        import("[Interface]\nPrivateKey = $key\nAddress = 10.0.0.2/32\n[Peer]\nPublicKey = $key\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:443\n")
        idleUntil { shows("VPN config imported") }
        choose("Connect")
        // Connecting first asks for VPN permission through an activity for result, and granting it
        // lets the connection go ahead.
        val permission = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_OK, null)
        idleUntil { !shows("VPN off") }
        // The VPN status is only refreshed on sync, so Sync now is repeated until the echoed reply
        // has been counted and the status reads VPN ok.
        idleUntil { choose("Sync now"); shows("VPN ok") }
        choose("Disconnect")
        idleUntil { shows("VPN off") }
    }
}
