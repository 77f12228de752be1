/*
 * A text chip that keeps its own selected flag and restyles itself to match: white text on the
 * selected drawable, or black text on the unselected one.
 */
package com.mitetix.nstation.ui.control

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.mitetix.nstation.R

class CustomChip : AppCompatTextView {

    /**
     * Holds the state read by isSelected and written by setSelected; setSelected does not call
     * super, so View's own selected state is not set.
     */
    private var selected: Boolean = false

    constructor(context: Context?) : super(context!!)

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context!!, attrs, defStyleAttr)

    override fun setSelected(selected: Boolean) {
        this.selected = selected
        if (selected) {
            setTextColor(Color.WHITE)
            setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_chip_selected))
        } else {
            setTextColor(Color.BLACK)
            setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_chip_unselected))
        }
    }

    override fun isSelected(): Boolean {
        return selected
    }

    /**
     * Flips the flag and applies the same styling as setSelected.
     */
    private fun toggleSelection(v: View?) {
        selected = !selected
        if (selected) {
            setTextColor(Color.WHITE)
            setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_chip_selected))
        } else {
            setTextColor(Color.BLACK)
            setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_chip_unselected))
        }
    }

    init {
        init()
    }

    private fun init() {
        isClickable = true
        isFocusable = true
        // By default a click flips the selection; any click listener set later by a parent
        // replaces this one.
        setOnClickListener { v -> toggleSelection(v) }
    }
}
