/*
 * Holds the app's fixed colour palette, parsed once from hex strings on first use; lime has the
 * same value as the first tile tint.
 */
package com.melvarex

import android.graphics.Color

object Theme {
    val bg = Color.parseColor("#F8F7F2")
    val card = Color.parseColor("#FFFDF8")
    val ink = Color.parseColor("#172D27")
    val muted = Color.parseColor("#626D65")
    val green = Color.parseColor("#173C32")
    val lime = Color.parseColor("#E3EDC7")
    val line = Color.parseColor("#D9DDD3")
    val olive = Color.parseColor("#657245")
    val warn = Color.parseColor("#9A5B2E")
}
