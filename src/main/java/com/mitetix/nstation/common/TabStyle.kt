/*
 * A plain enum of tab shapes, with no fields or methods of its own.
 */
package com.mitetix.nstation.common

enum class TabStyle {
    CIRCLE,
    OVAL,
    SQUARE,
}
