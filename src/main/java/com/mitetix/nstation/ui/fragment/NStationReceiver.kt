/*
 * Forwards list broadcasts to NStationFragment. A list change reloads through getLists, but only
 * once campaignAdapter exists, and ACTION_LIST_NOTIFICATION redraws the existing adapter. Any
 * other action, or a notification while the adapter is null, is ignored.
 */
package com.mitetix.nstation.ui.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView

class NStationReceiver(private val fragment: NStationFragment) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action == "action_list_change") {
            if (fragment.campaignAdapter != null) {
                fragment.getLists()
            }
        } else {
            val listAdapter: RecyclerView.Adapter<*>? = fragment.campaignAdapter
            if (action == "ACTION_LIST_NOTIFICATION" && listAdapter != null) {
                listAdapter.notifyDataSetChanged()
            }
        }
    }
}
