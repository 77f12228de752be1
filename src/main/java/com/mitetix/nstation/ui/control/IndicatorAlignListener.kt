package com.mitetix.nstation.ui.control

import android.view.View
import android.view.ViewTreeObserver

class IndicatorAlignListener(
    private val targetView: View,
    private val indicator: CustomShapePagerIndicator,
) : ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Runs once, after targetView has a nonzero size, then aligns it to the first unselected dot.
     * With no dots, x becomes 0.
     */
    override fun onGlobalLayout() {
        if (targetView.measuredWidth > 0 && targetView.measuredHeight > 0) {
            // 글로벌 레이아웃 리스너 제거
            targetView.viewTreeObserver.removeOnGlobalLayoutListener(this)

            // llUnselectedIndicators의 첫 번째 자식 뷰 가져오기
            val firstChildView = indicator.llUnselectedIndicators.getChildAt(0)

            // 첫 번째 자식 뷰의 위치를 가져옴
            val firstChildViewPosition = firstChildView?.x ?: 0f

            // targetView의 위치를 첫 번째 자식 뷰와 같도록 설정
            targetView.x = firstChildViewPosition

        }
    }
}
