/*
 * Four sides, declared clockwise from LEFT, so ordinals run 0 to 3.
 */
package com.ld.sqysj.ui.components

enum class Side {
    LEFT,
    TOP,
    RIGHT,
    BOTTOM
}
