/*
 * Polls a campaign's participation state, with a request on each timer tick, until the server
 * reports completion or the timer ends. State is shared with the CampaignManager presenter:
 * stopping clears presenter.stateTimer, and completion removes the campaign from
 * presenter.pendingTimers. kind and outcome decide how completion is shown to the user.
 */
package com.mitetix.nstation.common

import android.content.Intent
import android.os.CountDownTimer
import android.util.Log
import com.mitetix.nstation.R
import com.mitetix.nstation.network.ApiRequest
import com.mitetix.nstation.ui.activity.InAppBrowserActivity
import org.json.JSONObject

/**
 * Runs for six seconds with one-second ticks, giving about six state requests.
 */
class StateCheckTimer(
    private val presenter: CampaignManager,
    private val campaignId: Int,
    private val kind: Int,
    private val outcome: Int
) : CountDownTimer(6000L, 1000L) {

    override fun onTick(millisUntilFinished: Long) {
        // Each tick starts a new request without waiting for the last one, so responses can arrive
        // after the timer has stopped.
        ApiRequest(presenter.prefs()).getState(campaignId) { success, obj, _ ->
            onStateResponse(presenter, campaignId, kind, outcome, success, obj)
        }
    }

    /**
     * Cancels and clears whatever timer the presenter currently holds.
     */
    override fun onFinish() {
        presenter.stateTimer?.let { handler ->
            handler.cancel()
            presenter.stateTimer = null
        }
    }

    companion object {
        /**
         * A failed request stops polling at once. States other than 3 and 4 return early and leave
         * the timer running for the next tick.
         */
        fun onStateResponse(presenter: CampaignManager, campaignId: Int, kind: Int, outcome: Int, success: Boolean, obj: Any) {
            if (!success) {
                Logger.warn("CampaignPresenter", "getState2 error : $obj")
                presenter.stateTimer?.let { h ->
                    h.cancel()
                    presenter.stateTimer = null
                }
            } else {
                try {
                    val json = JSONObject(obj.toString())
                    val state = json.optInt("state")
                    val nstkey = json.optString("nstkey")
                    // 상태 3, 4일 때만 참여 완료로 처리
                    if (state != 3 && state != 4) return
                    // Removing the campaign from pendingTimers marks it as no longer waiting for
                    // completion.
                    presenter.pendingTimers.remove(campaignId)
                    // For kind 2, outcome 1 notifies the listener with nstkey and outcome 2 shows
                    // a message; any other outcome shows nothing.
                    if (kind == 2) {
                        if (outcome == 1) {
                            presenter.listener?.onParticipated(campaignId, nstkey)
                        } else if (outcome == 2) {
                            presenter.showMessage(R.string.ns_participation_complete)
                        }
                    } else {
                        (presenter.context as? InAppBrowserActivity)!!.showToast(
                            presenter.context!!.getString(R.string.ns_user_has_already_participated_check_event_page)
                        )
                        // Sends the two change actions, so receivers listening for them can
                        // refresh their carousel and list data.
                        presenter.context!!.sendBroadcast(Intent().setAction("action_carousel_change"))
                        presenter.context!!.sendBroadcast(Intent().setAction("action_list_change"))
                    }
                    // Polling stops once completion has been handled.
                    presenter.stateTimer?.let { h ->
                        h.cancel()
                        presenter.stateTimer = null
                    }
                } catch (e: Exception) {
                    // If the context is not an InAppBrowserActivity, the !! above throws and ends
                    // up here, so neither broadcast is sent; nothing is logged while Logger is
                    // disabled.
                    if (Logger.enabled) Log.e("MLog CampaignPresenter", "getState2", e)
                }
            }
        }
    }
}
