/*
 * A consent dialog that cannot be cancelled and has a transparent window background. Agreeing
 * stores PREFER_PRIVACY_AGREE as true in the NStationSDK preferences, dismisses the dialog and
 * calls the listener's onAgree. Declining only calls onDecline, leaving the dialog open and the
 * stored flag unchanged.
 */
package com.mitetix.nstation.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.mitetix.nstation.R

class PrivacyDialog(private val context: Context, private val itemClickListener: PrivacyDialogListener) : Dialog(context) {

    init {
        // Back presses and outside touches cannot close it, so the user has to pick one of the two
        // buttons.
        setCancelable(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_privacy)

        // These lookups only succeed because setContentView has already run above.
        val tvPositive: TextView = findViewById(R.id.tv_positive)
        val tvNegative: TextView = findViewById(R.id.tv_negative)
        tvPositive.setOnClickListener { v: View -> this.onAgreeClick(this, v) }
        tvNegative.setOnClickListener { v: View -> this.onDeclineClick(this, v) }
    }

    private fun onAgreeClick(dialog: PrivacyDialog, view: View) {
        val sp = dialog.context.getSharedPreferences("NStationSDK", Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putBoolean("PREFER_PRIVACY_AGREE", true)
        // apply writes in the background; AdCarouselFragment reads this flag on its next view
        // creation to decide whether to show the dialog again.
        editor.apply()

        dialog.dismiss()
        dialog.itemClickListener.onAgree()
    }

    private fun onDeclineClick(dialog: PrivacyDialog, view: View) {
        dialog.itemClickListener.onDecline()
    }
}
