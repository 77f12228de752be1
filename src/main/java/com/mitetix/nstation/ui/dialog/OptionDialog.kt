/*
 * A Dialog that builds its whole view in onCreate: a vertical layout with the title above a
 * scrollable RadioGroup that holds one RadioButton per option.
 */
package com.mitetix.nstation.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

/**
 * Single choice dialog. The option equal to selected starts checked; choosing one dismisses the
 * dialog and hands the chosen text to the listener.
 */
class OptionDialog(
    context: Context,
    private val title: String?,
    private val options: Array<String>,
    private val selected: String?,
    private val listener: OnOptionSelectedListener
) : Dialog(context) {

    fun interface OnOptionSelectedListener {
        fun onOptionSelected(option: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val padding = dp(20)

        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(padding, padding, padding, padding)

        val titleView = TextView(context)
        titleView.text = title
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        root.addView(titleView)

        val group = RadioGroup(context)
        options.forEachIndexed { index, option ->
            val button = RadioButton(context)
            // Ids run from 1, so checkedId - 1 is the option's index; for example, the third
            // option gets id 3 and maps back to options[2].
            button.id = index + 1
            button.text = option
            button.setPadding(0, dp(8), 0, dp(8))
            group.addView(button)
            // Checked before the listener is set, so the preselection reports nothing; if several
            // options equal selected, the last one stays checked.
            if (option == selected) group.check(button.id)
        }
        // Fires only on a change, so tapping the option already checked neither dismisses the
        // dialog nor reports.
        group.setOnCheckedChangeListener { _, checkedId ->
            dismiss()
            listener.onOptionSelected(options[checkedId - 1])
        }
        val scroll = ScrollView(context)
        scroll.addView(group)
        root.addView(scroll)

        setContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * The result is truncated; for example, 20 at density 1.5 gives 30 px, and 8 at density 1.33
     * gives 10.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics).toInt()
}
