/*
 * Gives a view an oval outline that fills its current width and height, used for clipping it to a
 * circle.
 */
package com.melvarex

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** Oval clip for circular views. */
class OvalOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(v: View, o: Outline) {
        o.setOval(0, 0, v.width, v.height)
    }
}
