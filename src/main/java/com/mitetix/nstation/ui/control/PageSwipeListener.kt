package com.mitetix.nstation.ui.control

/**
 * Told the position of the carousel page that was swiped to.
 */
fun interface PageSwipeListener {
    fun onPageSwiped(position: Int)
}
