/*
 * Sends one blocking HTTP request with HttpURLConnection and returns the response body as one
 * string. For any method other than POST, the parameters become an EUC-KR URL-encoded query
 * string. For POST, they are written as a multipart form: text fields first, then the files listed
 * under uploadfiles[]. A 200 reply is read in a charset chosen from its Content-Type, and any
 * other status returns only the code as text.
 */
package com.mitetix.nstation.network

import com.mitetix.nstation.common.Logger
import com.mitetix.nstation.common.SdkConfig
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import java.util.Locale

/**
 * Http api 요청을 위한 클래스
 */
object HttpClientUtil {
    // Request Method Type
    private const val POST = "POST"
    const val SEC_MS_API = "/sdkgetinfo"

    /**
     * 지정한 api 서버로 요청을 보내고 응답 문자열을 반환하는 함수
     * @param requestUrl request url
     * @param parameters request 파라미터 데이터
     * @param requestMethod Request Method type
     * @return api 응답 결과
     */
    fun sendRequest(requestUrl: String?, parameters: HashMap<String, Any?>?, requestMethod: String?): String {
        val responseBuilder = StringBuilder()
        val query = StringBuilder()
        val queryString: String
        // A non-POST method with null parameters gets no query string, while an empty map still
        // yields a bare "?".
        if (requestMethod != POST && parameters != null) {
            var firstAppended = 0
            // firstAppended becomes 1 after the first appended pair when the map has two or more
            // entries, so each later pair gets a leading "&". For example, {a=1, b=2} gives
            // a=1&b=2 in the map's iteration order.
            for ((name, value) in parameters) {
                if (name == "uploadfiles[]") continue
                if (firstAppended == 1) {
                    query.append("&")
                }
                // A null value is sent as the text null through toString.
                query.append(name).append("=").append(URLEncoder.encode(value.toString(), "EUC-KR"))
                if (firstAppended == 0 && parameters.size >= 2) {
                    firstAppended = 1
                }
            }
            queryString = "?$query"
        } else {
            queryString = ""
        }

        val fullUrl = requestUrl + queryString
        Logger.logDebug("HttpConnection", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> \nUrl : $fullUrl | RequestMethod : $requestMethod | Params : $parameters")
        val url = URL(fullUrl)
        val con = url.openConnection() as HttpURLConnection
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/535.7 (KHTML, like Gecko) Chrome/16.0.912.75 Safari/535.7")
        con.setRequestProperty("cookie", "1")
        // requestUrl must not be null. The app key header is added only for URLs containing
        // SEC_MS_API.
        if (requestUrl!!.contains(SEC_MS_API)) {
            con.setRequestProperty("nstation-agent-app-key", SdkConfig.h)
        }
        // Reading may wait up to 10 seconds and connecting up to 15 seconds. A timeout surfaces as
        // an IOException, which AsyncHttpTask reports as a failure.
        con.readTimeout = 10000
        con.connectTimeout = 15000
        con.requestMethod = requestMethod
        con.doInput = true
        if (requestMethod == POST) {
            con.doOutput = true
            val LINE_FEED = "\r\n"

            val loggedBody = StringBuilder()
            // The boundary ^-----^ declared here must match the --^-----^ part separators and the
            // closing --^-----^-- written below.
            con.setRequestProperty("Content-Type", "multipart/form-data;charset=utf-8; boundary=^-----^")
            val out = con.outputStream
            // The writer and out share one request body. The writer is flushed before file bytes
            // go straight to out, which keeps the part headers and the file content in order.
            val writer = PrintWriter(OutputStreamWriter(out, "UTF-8"), true)
            // POST needs a non-null map. Each entry except uploadfiles[] becomes one text/plain
            // field holding value.toString().
            for ((name, value) in parameters!!) {
                // The upload files go as file parts below, not as a text field.
                if (name == "uploadfiles[]") continue
                var part = StringBuilder()
                part.append("--^-----^\r\n")
                part.append("Content-Disposition: form-data; name=\"$name\"")
                        .append("\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n")
                part.append(value.toString()).append(LINE_FEED)
                loggedBody.append(part)
                writer.append(part.toString())
                writer.flush()
            }
            var uploadPaths: MutableList<String>? = null

            // Only an ArrayList under uploadfiles[] is used, and only its String entries are kept
            // as file paths. Any other entry is skipped.
            if (parameters["uploadfiles[]"] is ArrayList<*>) {
                val uploadEntries = parameters["uploadfiles[]"] as ArrayList<Any?>?
                uploadPaths = ArrayList<String>()
                for (item in uploadEntries!!) {
                    if (item is String) {
                        uploadPaths.add(item)
                    }
                }
            }
            if (uploadPaths != null) {
                var i = 0
                while (i < uploadPaths.size) {
                    val uploadFile = File(uploadPaths[i])
                    val fileName = uploadFile.name
                    var part = StringBuilder()
                    part.append("--^-----^\r\n")
                    part.append("Content-Disposition: form-data; name=\"" + "uploadfiles[]" + "\"; filename=\"" + fileName + "\"")
                            .append("\r\nContent-Type: ")
                    // The part type is guessed from the file name and falls back to
                    // application/octet-stream when nothing matches.
                    part.append(URLConnection.guessContentTypeFromName(fileName) ?: "application/octet-stream").append("\r\n")
                    part.append("Content-Transfer-Encoding: binary\r\n\r\n")
                    // loggedBody records each part header but never the file bytes.
                    loggedBody.append(part)
                    writer.append(part.toString())
                    writer.flush()
                    FileInputStream(uploadFile).use { inputStream ->
                        var bytesRead: Int
                        val buffer = ByteArray(4096)
                        bytesRead = inputStream.read(buffer)
                        while (bytesRead != -1) {
                            out.write(buffer, 0, bytesRead)
                            bytesRead = inputStream.read(buffer)
                        }
                    }
                    out.flush()
                    writer.append(LINE_FEED)
                    writer.flush()
                    i++
                }
            }
            loggedBody.append("--^-----^--\r\n")
            writer.append("--^-----^--\r\n")
            writer.flush()
            // Closing the writer also ends the request body before the response code is read.
            writer.close()
            Logger.logDebug("HttpConnection", loggedBody.toString())
        }

        if (con.responseCode == HttpURLConnection.HTTP_OK) {//200
            var reader: BufferedReader
            // A Content-Type naming EUC-KR is decoded as EUC-KR; every other type, with or without
            // UTF-8, is decoded as UTF-8.
            if (con.contentType.uppercase(Locale.getDefault()).contains("EUC-KR")) {
                reader = BufferedReader(
                        InputStreamReader(con.inputStream, "EUC-KR"))
            } else if (con.contentType.uppercase(Locale.getDefault()).contains("UTF-8")) {
                reader = BufferedReader(
                        InputStreamReader(con.inputStream, "UTF-8"))
            } else {
                reader = BufferedReader(
                        InputStreamReader(con.inputStream, "UTF-8"))
            }
            // readLine drops line breaks, so a multi-line body comes back joined into one line.
            var line = reader.readLine()
            while (line != null) {
                responseBuilder.append(line)
                line = reader.readLine()
            }
        } else {
            // A non-200 status returns only its code, such as "500", with no body.
            return con.responseCode.toString().also { con.disconnect() }
        }
        Logger.logDebug("HttpConnection", "Url : " + fullUrl + " \n result : " + responseBuilder.toString() + "\n<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<")
        con.disconnect()

        return responseBuilder.toString()
    }

}
