/*
 * Each setTextSize triggers a new layout and so another onGlobalLayout call, which turns the
 * shrinking into a loop over layout passes.
 */
package com.mitetix.nstation.ui.activity

import android.util.TypedValue
import android.view.ViewTreeObserver
import android.widget.TextView

/**
 * Shrinks the text one pixel per layout pass until it fits in the view's maxLines without being
 * cut, then removes itself from the view tree observer.
 */
class TextSizeAdjuster(private val textView: TextView) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Before the first layout there is nothing to measure, so it waits for the next pass.
        val layout = textView.layout ?: return
        val lines = layout.lineCount
        val overflows = lines > textView.maxLines || (lines > 0 && layout.getEllipsisCount(lines - 1) > 0)
        // The 1px floor ends the loop even for text that never fits.
        if (overflows && textView.textSize > 1f) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.textSize - 1f)
        } else {
            textView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }
}
