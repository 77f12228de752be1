/*
 * The two outcomes of the privacy dialog; an implementer handles both.
 */
package com.mitetix.nstation.ui.dialog

interface PrivacyDialogListener {
    fun onAgree()
    fun onDecline()
}
