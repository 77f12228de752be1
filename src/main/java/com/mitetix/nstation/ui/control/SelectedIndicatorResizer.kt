/*
 * Waits for the unselected indicator row to get a nonzero measured size, then removes itself and
 * gives the selected-indicator container the row's width and height.
 */
package com.mitetix.nstation.ui.control

import android.view.ViewTreeObserver
import android.widget.LinearLayout

class SelectedIndicatorResizer(
    private val unselectedIndicators: LinearLayout,
    private val indicator: CustomShapePagerIndicator,
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {

        if (unselectedIndicators.measuredWidth > 0 && unselectedIndicators.measuredHeight > 0) {
            // 글로벌 레이아웃 리스너 제거
            unselectedIndicators.viewTreeObserver.removeOnGlobalLayoutListener(this)

            // llUnselectedIndicators의 크기가 결정된 후에 flSelectedIndicatorContainer의 크기를 설정합니다
            val layoutParams = indicator.flSelectedIndicatorContainer.layoutParams

            // Uses the laid-out width and height, not the measured sizes checked above.
            layoutParams.width = indicator.llUnselectedIndicators.width
            layoutParams.height = indicator.llUnselectedIndicators.height

            indicator.flSelectedIndicatorContainer.layoutParams = layoutParams

            indicator.flSelectedIndicatorContainer.requestLayout()
        }
    }
}
