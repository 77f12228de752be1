/*
 * A one-method click listener, set on AdImageAdapter and implemented by CampListControl.
 */
package com.mitetix.nstation.ui.fragment

import com.mitetix.nstation.model.Campaign

/**
 * Told which campaign a carousel page click was on.
 */
interface CampFragment {
    fun onItemClick(campaign: Campaign)
}
