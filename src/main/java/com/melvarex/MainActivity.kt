/*
 * Defines two integer request codes, a list of tile tint colours and a matcher that recognises ad
 * and tracker hosts by domain suffix.
 */
package com.melvarex

import android.graphics.Color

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
