/*
 * Polls the server for a campaign's participation state, ticking every second across a six-second
 * window. Each tick sends a state request, and onStateResponse handles the reply. When the reply
 * reports state 3 or 4, the handler removes the campaign from presenter.joinedIds, updates the UI
 * according to browserType and rewardType, and cancels the timer. A request error, a terminal
 * state and the end of the window each cancel the timer and clear presenter.countdown.
 */
package com.mitetix.nstation.common

import android.content.Intent
import android.os.CountDownTimer
import android.util.Log
import com.mitetix.nstation.R
import com.mitetix.nstation.network.ApiClient
import com.mitetix.nstation.ui.activity.InAppBrowserActivity
import org.json.JSONObject

class CampaignTimer(
    private val presenter: CampaignPresenter,
    private val campId: Int,
    private val browserType: Int,
    private val rewardType: Int,
) : CountDownTimer(6 * 1000, 1000) {

    companion object {

        /**
         * Lives in the companion so the reply can be handled from the arguments alone, with no
         * timer instance needed.
         */
        fun onStateResponse(
            presenter: CampaignPresenter,
            campId: Int,
            browserType: Int,
            rewardType: Int,
            result: Boolean,
            data: Any,
            response: String,
        ) {

            val logTag = "CampaignPresenter"

            // 에러 처리
            if (!result) {
                // The first failed request stops polling for good; later ticks do not retry.
                Logger.logError(logTag, "getState2 error : $data")
                presenter.countdown?.run {
                    cancel()
                    presenter.countdown = null
                }
                return
            }

            try {
                val json = JSONObject(data.toString())
                // optInt yields 0 for a missing key, so a reply without "state" counts as
                // non-terminal and polling goes on.
                val state = json.optInt("state")
                val nstKey = json.optString("nstkey")

                // 종료조건에 도달하면 카운트 다운 종료
                if ((state == 3) || (state == 4)) {

                    // 참여완료된 경우에는 더이상 상태 확인에 대상이 되지 않는다.
                    presenter.joinedIds.remove(campId)

                    // 타입에 다라서 UI 처리를 진행한다.
                    if (browserType == 2) {
                        // Only browserType 2 uses rewardType: 1 hands the received nstkey to the
                        // campaign row, 2 shows a completion dialog, and any other value updates no
                        // UI.
                        if (rewardType == 1) {
                            presenter.campaignRow?.run {
                                onNstKeyReceived(campId, nstKey)
                            }
                        } else if (rewardType == 2) {
                            presenter.showMessageDialog(R.string.ns_participation_complete)
                        }
                    } else {
                        // The `!!` and the cast are inside the try, so a missing context or a
                        // different activity type is caught and logged below; the cancel at the
                        // end of this branch is then never reached.
                        presenter.context!!.run {
                            val msg = getString(R.string.ns_user_has_already_participated_check_event_page)
                            val act = presenter.context as InAppBrowserActivity
                            act.showAlert(msg)
                            sendBroadcast(Intent().setAction("action_carousel_change"))
                            sendBroadcast(Intent().setAction("action_list_change"))
                        }
                    }

                    // Cancelling only after the UI work means one terminal reply stops every later
                    // tick.
                    presenter.countdown?.run {
                        cancel()
                        presenter.countdown = null
                    }
                }
            } catch (e: Exception) {
                if (Logger.debugEnabled) {
                    Log.e("MLog $logTag", "getState2", e)
                }
            }
        }
    }

    override fun onTick(millisUntilFinished: Long) {
        // Each tick builds a fresh client, and replies arrive asynchronously, so a reply may still
        // come in after the timer has been cancelled.
        ApiClient(presenter.preferences).requestState(campId) { result, data, response ->
            onStateResponse(presenter, campId, browserType, rewardType, result, data, response)
        }
    }

    override fun onFinish() {
        presenter.countdown?.run {
            cancel()
            presenter.countdown = null
        }
    }
}
