/*
 * A FrameLayout that stacks two centred layers: a horizontal LinearLayout of dots and a
 * FrameLayout for the highlighter. It only stores the two delegates and highlighterView; the
 * caller builds the dots from them. onIndicatorProgress places the highlighter by interpolating
 * between the x of two dots, so it needs highlighterView set and the dots laid out.
 */
package com.mitetix.nstation.ui.control

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * Dots for a pager: a row of unselected dots, and over it a container of the same size holding
 * the highlighter, which follows the pager's scroll. The dots and the highlighter come from the
 * two view delegates; whoever binds the pager adds them.
 */
class CustomShapePagerIndicator : FrameLayout {

    val llUnselectedIndicators: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
    }
    val flSelectedIndicatorContainer: FrameLayout = FrameLayout(context)
    var highlighterView: View? = null

    var unselectedViewDelegate: ((LinearLayout) -> View)? = null
        /**
         * Assigned only through the set functions below, which take non-null lambdas, so a
         * delegate cannot be cleared once set.
         */
        private set
    var highlighterViewDelegate: ((FrameLayout) -> View)? = null
        private set

    /**
     * Gap before every dot but the first, in px (8dp).
     */
    var indicatorSpacing: Int = (8 * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Only the two-argument constructor exists, the one that layout inflation calls.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        // Both centred, so once SelectedIndicatorResizer gives the container the row's size they
        // cover the same area and a dot's x is also the highlighter's x.
        addView(llUnselectedIndicators, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(flSelectedIndicatorContainer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun setUnselectedViewDelegate(delegate: (LinearLayout) -> View) {
        unselectedViewDelegate = delegate
    }

    fun setHighlighterViewDelegate(delegate: (FrameLayout) -> View) {
        highlighterViewDelegate = delegate
    }

    /**
     * Moves the highlighter from the dot at position toward the next one by positionOffset. On the
     * last dot there is no next one, so it stays there.
     */
    fun onIndicatorProgress(position: Int, positionOffset: Float) {
        val highlighter = highlighterView ?: return
        // A position with no dot leaves the highlighter where it is.
        val current = llUnselectedIndicators.getChildAt(position) ?: return
        val next = llUnselectedIndicators.getChildAt(position + 1)
        // Dots at x 0 and 40 with offset 0.25 put the highlighter at x 10.
        highlighter.x = if (next == null) current.x else current.x + (next.x - current.x) * positionOffset
    }
}
