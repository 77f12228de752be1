/*
 * Runs one HTTP request on a new background thread and reports the outcome on the main thread
 * through a RequestCallback. The worker stores the raw body in response and then posts one of
 * three handlers to the main looper: one for an empty body, one for an I/O failure, or one for
 * JSON parsing. Only a JSON object whose result field equals 200 reaches the listener as a
 * success. Every other handled outcome goes through notifyFailure with its own error text.
 */
package com.mitetix.nstation.network

import android.os.Handler
import android.os.Looper
import com.mitetix.nstation.common.Logger
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * 비동기 방식으로 api 서버에서 응답받은 json 문자열을 처리하는 클래스
 * @param url api 호출 url
 * @param params api 콜을 위한 파라미터 값들
 * @param method api 콜 방식(get/post)
 * @param callback 응답 결과 전달을 위한 콜백
 */
internal class AsyncHttpTask(private val url: String?, private val params: HashMap<String, Any?>,
                             method: String?, private val callback: RequestCallback) {

    /**
     * Written on the worker thread and read only inside the posted main-thread handlers, which are
     * posted after the write.
     */
    private lateinit var response: String

    init {
        // Run on background thread.
        Thread {
            runInBackground(this, method)
        }.start()
    }

    companion object {

        private fun runInBackground(task: AsyncHttpTask, method: String?) {
            try {
                task.response = HttpClientUtil.sendRequest(task.url, task.params, method)
                if (task.response.isEmpty()) {
                    Handler(Looper.getMainLooper()).post {
                        reportEmpty(task)
                    }
                    return
                }
            } catch (e: IOException) {
                Logger.logError("AsyncHttp", "AsyncHttp error : $e")
                Handler(Looper.getMainLooper()).post {
                    reportError(task, e)
                }
                return
            }

            Handler(Looper.getMainLooper()).post {
                parseResponse(task)
            }
        }

        private fun reportEmpty(task: AsyncHttpTask) {
            task.callback.notifyFailure("empty!", "")
        }

        private fun reportError(task: AsyncHttpTask, e: IOException) {
            task.callback.notifyFailure(e.toString(), "")
        }

        private fun parseResponse(task: AsyncHttpTask) {
            val logTag = "AsyncHttp"
            try {
                val jsonObj = JSONObject(task.response)
                // optInt gives 0 when result is missing or not numeric, so that body fails with
                // "0". A bare status code returned by HttpClientUtil is not a JSON object and ends
                // in the catch below.
                val result = jsonObj.optInt("result")

                if (result != 200) {
                    Logger.logDebug(logTag, "result : $result")
                    task.callback.notifyFailure(result.toString(), jsonObj.toString())
                    return
                }

                task.callback.listener?.onResponse(true, jsonObj, "")
            } catch (e: JSONException) {
                Logger.logError(logTag, "error => ${e.message}")
                task.callback.notifyFailure("error::$e", "")
            }
        }
    }
}
