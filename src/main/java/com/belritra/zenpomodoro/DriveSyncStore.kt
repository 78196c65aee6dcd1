/*
 * Keeps one sync blob as a fixed-name JSON file in the Drive app-data folder, using a bearer token
 * from auth. load, loadAll and save each get a token and list the matching file ids first; load
 * and loadAll then download them. save overwrites the oldest file, or creates one with a multipart
 * upload when none exists, and trashes the others only after an overwrite succeeds. Every request
 * goes through text(), which returns the body on a 2xx response and null otherwise. text() also
 * sets the shared lastError through explain.
 */
package com.belritra.zenpomodoro

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.UUID

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import kotlin.io.readText

/** Google ドライブ（アプリ専用領域）に同期ブロブを置く。ファイル名固定。 */
class DriveSyncStore(private val auth: GoogleAuth) : SyncStore {
    override val name: String get() = L("Google ドライブ")
    /**
     * Each failing step overwrites this with a readable message. Only a successful overwrite in
     * save resets it to null; successful loads and creates leave it as it was.
     */
    override var lastError: String? = null
        private set

    /**
     * fileIDs sorts by creation time, so this is the oldest file's content, or null when there are
     * no files or every step failed.
     */
    override fun load(): String? = loadAll().firstOrNull()

    override fun loadAll(): List<String> {
        val token = auth.token() ?: run { lastError = NO_KEY; return emptyList() }
        val ids = fileIDs(token) ?: return emptyList()
        // A download that fails is dropped, so the list can be shorter than ids, and each failure
        // also replaces lastError.
        return ids.mapNotNull { text("$API/files/$it?alt=media", "GET", token, null, null) }
    }

    /** うちのファイルは1つだけ。無ければ作成し、あれば先頭（最古）を上書きして、
     *  上書きできたら残りをゴミ箱へ送る。 */
    override fun save(text: String): Boolean {
        val token = auth.token() ?: run { lastError = NO_KEY; return false }
        val ids = fileIDs(token) ?: return false
        // An empty id list means no file exists yet; a null list has already returned false above,
        // so a failed listing never creates a duplicate.
        val keep = ids.firstOrNull() ?: return create(text, token)
        val ok = text("$UPLOAD/files/$keep?uploadType=media", "PATCH", token,
            text.toByteArray(Charsets.UTF_8), "application/json") != null
        // Extras are trashed only after the overwrite lands, so a failed save removes nothing. A
        // failed trash request can set lastError again after it was cleared here, while save still
        // returns true.
        if (ok) { lastError = null; tidy(ids.drop(1), token) }
        return ok
    }

    /** 余りをそれぞれ1度だけゴミ箱へ送る。失敗は見送り、次の保存でまた試す。 */
    private fun tidy(extra: List<String>, token: String) {
        for (id in extra) {
            text("$API/files/$id", "PATCH", token,
                "{\"trashed\":true}".toByteArray(Charsets.UTF_8), "application/json")
        }
    }

    /** うちのファイル全部の id（作成日の古い順・最大10）。うまく答え取れなければ null。 */
    private fun fileIDs(token: String): List<String>? {
        // The file name is quoted inside the Drive query, and the whole query is URL-encoded for
        // the query string.
        val q = URLEncoder.encode("name = '$FILE' and trashed = false", "UTF-8")
        // pageSize=10 caps the list, so files beyond the ten oldest are neither loaded nor tidied
        // by this call.
        val list = text("$API/files?spaces=appDataFolder&q=$q&fields=files(id,createdTime)" +
            "&orderBy=createdTime&pageSize=10", "GET", token, null, null) ?: return null
        // Unparsable JSON or a missing files array gives null, which callers treat as failure; an
        // empty array gives an empty list, meaning no file yet.
        val files = runCatching { Json.parseToJsonElement(list).jsonObject["files"]?.jsonArray }
            .getOrNull() ?: return null
        return files.mapNotNull {
            // Entries whose id is missing, not a primitive or blank are skipped.
            runCatching { it.jsonObject["id"]?.jsonPrimitive?.contentOrNull }.getOrNull()
                ?.takeIf { s -> s.isNotBlank() }
        }
    }

    /** 初回。multipart でメタ（格納＝appDataFolder・ファイル名）と中身を1リクエストで置く。 */
    private fun create(content: String, token: String): Boolean {
        // A random boundary keeps the separator from clashing with the JSON inside the parts.
        val boundary = "zen-${UUID.randomUUID()}"
        val meta = JsonObject(mapOf(
            "name" to JsonPrimitive(FILE),
            "parents" to JsonArray(listOf(JsonPrimitive("appDataFolder"))),
        ))
        // Body layout: boundary, metadata part, boundary, content part, then the closing boundary
        // ending in "--".
        val body = ByteArrayOutputStream().apply {
            write("--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n".toByteArray(Charsets.UTF_8))
            write(meta.toString().toByteArray(Charsets.UTF_8))
            write("\r\n--$boundary\r\nContent-Type: application/json\r\n\r\n".toByteArray(Charsets.UTF_8))
            write(content.toByteArray(Charsets.UTF_8))
            write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        }.toByteArray()
        return text("$UPLOAD/files?uploadType=multipart", "POST", token, body,
            "multipart/related; boundary=$boundary") != null
    }

    /** HTTP 1発にして本文（成功時）を返す。PATCH は POST＋X-HTTP-Method-Override で送る。 */
    private fun text(url: String, method: String, token: String, body: ByteArray?, contentType: String?): String? =
        runCatching {
            val conn = Http.openFor(url)
            // PATCH is sent as POST with an override header that Drive reads as PATCH.
            if (method == "PATCH") {
                conn.requestMethod = "POST"
                conn.setRequestProperty("X-HTTP-Method-Override", "PATCH")
            } else {
                conn.requestMethod = method
            }
            conn.connectTimeout = 20_000
            conn.readTimeout = 20_000
            conn.setRequestProperty("Authorization", "Bearer $token")
            if (contentType != null) conn.setRequestProperty("Content-Type", contentType)
            if (body != null) {
                conn.doOutput = true
                // The body is written before responseCode is read, because reading it completes
                // the exchange.
                conn.outputStream.write(body)
            }
            val code = conn.responseCode
            val ok = code in 200..299
            val text = (if (ok) conn.inputStream else conn.errorStream)
                .bufferedReader(Charsets.UTF_8).readText()
            conn.disconnect()
            if (!ok) {
                lastError = explain(code, text)
                zenLog("drive $method $url → $code $text")
            }
            // A 2xx with an empty body returns "" rather than null, so save and create still count
            // it as success.
            if (ok) text else null
        }.getOrElse {
            // Any thrown error, such as a timeout or no network, maps to code 0, which explain
            // reports as a connection failure.
            lastError = explain(0, "")
            zenLog("drive $method $url → $it"); null
        }

    companion object {
        private const val FILE = "zenpomodoro-sync.json"
        private val API get() = GoogleClient.driveApi
        private val UPLOAD get() = GoogleClient.driveUpload

        val NO_KEY: String
            get() = L("Google に繋がっていません。設定の「端末をまたぐ」から繋ぎ直してください。")

        /** Drive API のエラーを人間の言葉に読み下す。 */
        fun explain(code: Int, body: String): String = when {
            "Google Drive API has not been used" in body || "accessNotConfigured" in body ->
                L("Google Cloud のプロジェクトで Drive API が有効になっていません。コンソールで有効にしてから、もう一度お試しください。")
            // This is checked after the API-not-enabled case, so a 403 whose body mentions
            // accessNotConfigured gets that message instead.
            code == 403 && "insufficient" in body ->
                L("控えを置く許しがありません。設定で Google を繋ぎ直してください。")
            code == 401 -> L("合鍵が切れています。設定で Google を繋ぎ直してください。")
            code == 0 -> L("ネットに繋がりませんでした。")
            else -> L("置けませんでした（{0}）。", code)
        }
    }
}
