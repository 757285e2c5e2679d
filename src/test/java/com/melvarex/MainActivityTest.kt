package com.melvarex

import android.content.RestrictionsManager
import android.os.Bundle
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.melvarex.stub.PolicyServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = PolicyServer(File("stubs/server/policy.json"), 443, File("target/stub.p12")).start()
    private val activity: MainActivity

    init {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(RestrictionsManager::class.java)).setApplicationRestrictions(Bundle())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { "synced" in status().text }
    }

    @After fun stop() = server.stop()

    private fun status() = activity.view<TextView>("Status")

    private fun go(address: String) = activity.view<EditText>("Address").run { setText(address); onEditorAction(0) }

    @Test fun syncAtStartShowsTheServedPolicy() {
        assertTrue(status().text.startsWith("allowlist, revision 1 · synced"))
        assertEquals("gutenberg.org", activity.view<TextView>("gutenberg.org").text)
    }

    @Test fun opensOnlyWhatThePolicyAllows() {
        go("example.com")
        assertEquals("Not opened: not-in-allowlist", activity.view<TextView>("Message").text)
        go("en.wikipedia.org")
        val web = activity.view<WebView>("Page")
        assertEquals("https://en.wikipedia.org", shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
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
        assertEquals(-1, client.shouldInterceptRequest(web, request("https://stats.g.doubleclick.net/x.js"))!!.data.read())
        assertNull(client.shouldInterceptRequest(web, request("https://wikipedia.org/logo.png")))
    }
}
