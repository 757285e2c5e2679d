/*
 * restrict sets what RestrictionsManager reports to the app, idleUntil polls the main looper, and
 * view and request back the tests' view lookups and WebViewClient calls.
 */
package com.melvarex

import android.app.Activity
import android.content.RestrictionsManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Helpers for driving MainActivity in Robolectric: set the managed restrictions, wait for its
// background work, find its views by their words, make a WebView's request.

fun restrict(restrictions: Bundle = Bundle()) = shadowOf(RuntimeEnvironment.getApplication().getSystemService(RestrictionsManager::class.java))
    .setApplicationRestrictions(restrictions)

/**
 * Each try first runs the queued main-looper tasks, then gives background threads 50 ms of real
 * time. 200 tries make about 10 s before the AssertionError.
 */
fun idleUntil(done: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}

@Suppress("UNCHECKED_CAST")
fun <T : View> Activity.view(words: String): T {
    val found = ArrayList<View>()
    // findViewsWithText matches views whose text or content description contains words, ignoring
    // case.
    window.decorView.findViewsWithText(found, words, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    // The first match in tree order is returned. No match throws NoSuchElementException, and a
    // wrong type throws ClassCastException at the caller's use.
    return found.first() as T
}

/**
 * Makes a main-frame GET with a user gesture, no redirect and no headers, for calling
 * WebViewClient methods directly.
 */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
