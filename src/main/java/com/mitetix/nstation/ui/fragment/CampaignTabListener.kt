/*
 * Each selection calls setData on the fragment's campaignAdapter with that tab's list, house list
 * and banner list, plus the tab position; any position other than 0 gets the CPS lists.
 * campaignAdapter must be set before a tab is selected.
 */
package com.mitetix.nstation.ui.fragment

import com.google.android.material.tabs.TabLayout

/**
 * Tab 0 shows the general lists, tab 1 the CPS lists, as getLists last filled them.
 */
class CampaignTabListener(private val fragment: NStationFragment) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        val adapter = fragment.campaignAdapter!!
        if (tab.position == 0) {
            adapter.setData(fragment.otherList, fragment.otherHouseList, fragment.bannerOfferwallList, tab.position)
        } else {
            adapter.setData(fragment.cpsList, fragment.cpsHouseList, fragment.bannerCpsDaList, tab.position)
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
    }
}
