/*
 * Wraps single JSON HTTP calls (form POST, bearer GET, PATCH) and returns the parsed response
 * object, or null on any failure. Each public call goes through request, which runs attempt and
 * retries on a fixed schedule only while the last attempt ended in a name-lookup failure. attempt
 * records the failure text in lastError and the lookup flag in unknownHost, which request reads
 * right after. prepare should run before requests so failed lookups are retried rather than served
 * from the negative cache.
 */
package com.belritra.zenpomodoro

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.security.Security

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 薄い HTTP ヘルパ（失敗したときは原因を [lastError] に保持）。
 * 接続は Zen の care に任せ、取れなければ通常の URL 接続を使う。
 *
 * 名前解決失敗のときだけ（1秒→2秒→4秒→6秒）再試行する。
 */
object Http {
    /**
     * Null at the start of every attempt, so after a successful retry it reads null again.
     */
    var lastError: String? = null
        private set

    // 直前の失敗が名前解決失敗（一時的な可能性）かどうか（再試行判定に使う）。
    @Volatile private var unknownHost = false

    // 名前解決失敗の結果をキャッシュしないようにする。
    fun prepare() { runCatching { Security.setProperty("networkaddress.cache.negative.ttl", "0") } }
    fun openFor(url: String): HttpURLConnection = open(url)
    private fun open(url: String): HttpURLConnection =
        Zen.instance.care.openConnection(url) ?: (URL(url).openConnection() as HttpURLConnection)

    /** urlencoded 形式で POST。 */
    fun form(url: String, body: Map<String, String>): JsonObject? {
        // Only values are URL-encoded and keys are joined as given, so {"a" to "x y"} becomes
        // "a=x+y".
        val data = body.entries.joinToString("&") {
            "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
        return request(url, method = "POST", body = data, contentType = "application/x-www-form-urlencoded", auth = null)
    }

    fun get(url: String, token: String): JsonObject? =
        request(url, method = "GET", body = null, contentType = null, auth = token)

    fun patch(url: String, token: String, body: JsonObject): JsonObject? =
        request(url, method = "PATCH", body = body.toString(), contentType = "application/json", auth = token)

    /**
     * Retries sleep on the calling thread for up to 13 seconds in total, so callers must not run
     * this where blocking matters.
     */
    private fun request(url: String, method: String, body: String?, contentType: String?, auth: String?): JsonObject? {
        val one = attempt(url, method, body, contentType, auth)
        if (one != null) return one
        if (!unknownHost) return null // 名前解決以外の失敗は再試行しない。
        val waits = longArrayOf(1000, 2000, 4000, 6000) // 合計13秒
        waits.forEach { ms ->
            Thread.sleep(ms)
            val r = attempt(url, method, body, contentType, auth)
            if (r != null) return r
        }
        return null
    }

    /** 1回分の試行。失敗したら lastError / unknownHost に原因を残して null。 */
    private fun attempt(url: String, method: String, body: String?, contentType: String?, auth: String?): JsonObject? =
        runCatching {
            // Resetting both fields first makes them describe only this attempt; a stale
            // unknownHost would otherwise trigger retries after an unrelated failure.
            lastError = null; unknownHost = false
            val c = open(url)
            // PATCH は POST + X-HTTP-Method-Override で送る。
            if (method == "PATCH") { c.requestMethod = "POST"; c.setRequestProperty("X-HTTP-Method-Override", "PATCH") }
            else c.requestMethod = method
            // Both limits are 15 seconds.
            c.connectTimeout = 15000; c.readTimeout = 15000
            if (auth != null) c.setRequestProperty("Authorization", "Bearer $auth")
            if (contentType != null) c.setRequestProperty("Content-Type", contentType)
            if (body != null) { c.doOutput = true; c.outputStream.write(body.toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            val ok = code in 200..299
            // Non-2xx responses are read from errorStream so the server's error body can be
            // summarized.
            val stream = if (ok) c.inputStream else c.errorStream
            val text = stream.bufferedReader().readText()
            c.disconnect()
            if (!ok) { lastError = "（${c.responseCode}）${summarize(text)}"; zenLog(lastError!!) }
            // A 2xx body that is not a JSON object returns null while lastError stays null.
            if (ok) runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() else null
        }.getOrElse { e ->
            unknownHost = e is UnknownHostException
            lastError = when (e) {
                is UnknownHostException -> L("ネットに繋がりませんでした（名前を引けません）。機内モード・VPN・プライベート DNS・通信の制限をご確認ください。")
                is SocketTimeoutException -> L("ネットの返事がありませんでした。")
                else -> L("繋がりませんでした（{0}）", e.message ?: e)
            }
            zenLog(lastError!!)
            null
        }

    /**
     * error may be a plain string or an object with message, and it is joined with
     * error_description. For example, {"error":"invalid_grant","error_description":"expired"}
     * gives "invalid_grant ・ expired". If neither field is present, or the body is not JSON, the
     * first 200 characters of the body are used.
     */
    private fun summarize(body: String): String = runCatching {
        val o = Json.parseToJsonElement(body).jsonObject
        val err = o["error"]?.let { e ->
            runCatching { e.jsonPrimitive.contentOrNull }.getOrNull()
                ?: runCatching { e.jsonObject["message"]?.jsonPrimitive?.contentOrNull }.getOrNull()
        }
        val desc = o["error_description"]?.jsonPrimitive?.contentOrNull
        listOfNotNull(err, desc).joinToString(" ・ ").ifBlank { body.take(200) }
    }.getOrDefault(body.take(200))
}
