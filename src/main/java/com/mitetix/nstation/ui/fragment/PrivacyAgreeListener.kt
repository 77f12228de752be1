/*
 * Holds the fragment and its root view so that agreeing runs init on that view; declining does
 * nothing when the fragment has no activity.
 */
package com.mitetix.nstation.ui.fragment

import android.view.View
import com.mitetix.nstation.ui.dialog.PrivacyDialogListener

/**
 * Agreeing sets up the offerwall; declining closes every activity of the task.
 */
class PrivacyAgreeListener(private val fragment: NStationFragment, private val view: View) : PrivacyDialogListener {
    override fun onAgree() {
        fragment.init(view)
    }

    override fun onDecline() {
        fragment.activity?.finishAffinity()
    }
}
