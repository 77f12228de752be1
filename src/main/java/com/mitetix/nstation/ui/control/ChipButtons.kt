/*
 * A row of filter chips that tracks one selected CampaignFilterType and reports user clicks to a
 * listener. initView inflates the layout, hides chips turned off by XML attributes, then gives
 * every child of chipGroup one shared click handler. A click maps the chip's id to a filter type,
 * stores it in chipButtonType and notifies the listener, then marks only the clicked chip
 * selected. setChipSelected changes the selection from code without calling the listener, and
 * setChipVisibility shows only the chips for the requested types.
 */
package com.mitetix.nstation.ui.control

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.mitetix.nstation.R
import com.mitetix.nstation.common.CampaignFilterType

class ChipButtons : ConstraintLayout {

    private lateinit var chipGroup: LinearLayout
    /**
     * Starts as ENTIRE and changes only through setChipSelected or a click while a listener is
     * set.
     */
    var chipButtonType: CampaignFilterType = CampaignFilterType.ENTIRE
        private set
    private var chipClickListener: ChipButtonClickListener? = null

    constructor(context: Context) : super(context) {
        initView(null)
    }

    constructor(context: Context, attr: AttributeSet?) : super(context, attr) {
        initView(attr)
    }

    constructor(context: Context, attr: AttributeSet?, defStyleAttr: Int) : super(context, attr, defStyleAttr) {
        initView(attr)
    }

    fun interface ChipButtonClickListener {
        fun onChipButtonClick(buttonType: CampaignFilterType)
    }

    fun setChipVisibility(typeList: List<CampaignFilterType>) {
        // An empty list returns early, so chip visibility and weightSum stay as they were.
        if (typeList.isEmpty()) return

        // One weight more than the list size, for example three types give a weightSum of 4;
        // chip_entire is never hidden or shown by this method.
        chipGroup.weightSum = typeList.size.plus(1).toFloat()
        findViewById<View>(R.id.chip_visit).also { view ->
            view.visibility = if ( typeList.contains(CampaignFilterType.VISIT) ) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        findViewById<View>(R.id.chip_join).also { view ->
            view.visibility = if ( typeList.contains(CampaignFilterType.JOIN) ) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        findViewById<View>(R.id.chip_quick_join).also { view ->
            view.visibility = if ( typeList.contains(CampaignFilterType.QUICK_JOIN) ) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        findViewById<View>(R.id.chip_subscribe_sns).also { view ->
            view.visibility = if ( typeList.contains(CampaignFilterType.SUBSCRIBE_SNS) ) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    /**
     * Clears the selection on every CustomChip child, then selects the view for the given type;
     * the click listener is not called.
     */
    fun setChipSelected(type: CampaignFilterType) {
        chipGroup.let {
            for (i in 0 until it.childCount) {
                val child = it.getChildAt(i)
                if (child is CustomChip) {
                    child.isSelected = false // 모든 칩을 선택 해제
                }
            }
        }

        when (type) {
            CampaignFilterType.ENTIRE -> findViewById<View>(R.id.chip_entire).apply {
                isSelected = true
            }
            CampaignFilterType.VISIT -> findViewById<View>(R.id.chip_visit).apply {
                isSelected = true
            }
            CampaignFilterType.JOIN -> findViewById<View>(R.id.chip_join).apply {
                isSelected = true
            }
            CampaignFilterType.QUICK_JOIN -> findViewById<View>(R.id.chip_quick_join).apply {
                isSelected = true
            }
            CampaignFilterType.SUBSCRIBE_SNS -> findViewById<View>(R.id.chip_subscribe_sns).apply {
                isSelected = true
            }
        }

        chipButtonType = type
    }

    fun setOnChipButtonClick(listener: ChipButtonClickListener) {
        chipClickListener = listener
    }

    /**
     * Must run before any other method, since chipGroup is a lateinit field assigned here and the
     * click handlers are attached here.
     */
    private fun initView(attr: AttributeSet?) {
        inflate(context, R.layout.item_chip_buttons, this)

        context.obtainStyledAttributes(attr, R.styleable.ChipButtons).apply {
            try {
                val isShowQuickJoin = getBoolean(R.styleable.ChipButtons_isShowQuickJoin, true)
                val isShowSubscribeSNS = getBoolean(R.styleable.ChipButtons_isShowSubscribeSNS, true)

                if (!isShowQuickJoin) {
                    findViewById<View>(R.id.chip_quick_join).also {
                        it.visibility = View.GONE
                    }
                }

                if (!isShowSubscribeSNS) {
                    findViewById<View>(R.id.chip_subscribe_sns).also {
                        it.visibility = View.GONE
                    }
                }

                // recycle sits inside the try, so an exception thrown before it skips the recycle
                // and is then caught and ignored.
                recycle()
            } catch (ex: Exception) {
            }
        }

        chipGroup = findViewById(R.id.chipGroup)

        // One handler is shared by all chips and tells them apart by view id.
        val chipClick = OnClickListener {
            // The cast makes every clickable child of chipGroup a CustomChip; any other view type
            // throws when clicked.
            it as CustomChip
            // Without a listener, chipButtonType is not updated, but the selection highlight below
            // still moves to the clicked chip.
            chipClickListener?.let { chipButtonListener ->
                when (it.id) {
                    R.id.chip_entire -> chipButtonType = CampaignFilterType.ENTIRE
                    R.id.chip_visit -> chipButtonType = CampaignFilterType.VISIT
                    R.id.chip_join -> chipButtonType = CampaignFilterType.JOIN
                    R.id.chip_quick_join -> chipButtonType = CampaignFilterType.QUICK_JOIN
                    R.id.chip_subscribe_sns -> chipButtonType = CampaignFilterType.SUBSCRIBE_SNS
                }

                chipButtonListener.onChipButtonClick(chipButtonType)
            }

            chipGroup.let { group ->
                for (i in 0 until group.childCount) {
                    val child = group.getChildAt(i)
                    if (child is CustomChip) {
                        child.isSelected = child == it // 선택된 칩만 선택 상태로 변경
                    }
                }
            }
        }

        chipGroup.let { group ->
            for (i in 0 until group.childCount) {
                val child = group.getChildAt(i)
                // Unlike setChipSelected, this resets every child, not only CustomChip instances.
                child.isSelected = false // 초기에는 모든 칩을 선택 해제 상태로
                // Replaces the chip's own toggle listener, so a click selects exactly one chip
                // instead of flipping it.
                child.setOnClickListener(chipClick) // 모든 자식에 클릭 리스너 설정
            }
        }
    }
}
