/*
 * Acts as a one-shot local HTTP listener. await accepts connections until one request line carries
 * a code or error query parameter, replies to it with a short HTML page and returns the parsed
 * parameters. parse and unescape turn the query into that map.
 */
package com.belritra.zenpomodoro

import java.io.OutputStreamWriter
import java.net.ServerSocket

object LoopbackServer {
    /** ループバックで code か error を持つリクエストを受けて query を返す。3分で打ち切り (null)。*/
    fun await(server: ServerSocket, timeoutMillis: Int = 180_000): Map<String, String>? {
        server.soTimeout = timeoutMillis
        val deadline = System.currentTimeMillis() + timeoutMillis
        // 無関係なリクエスト(ブラウザの favicon など)は読み捨てて次へ。
        while (System.currentTimeMillis() < deadline) {
            // Because soTimeout is set, an accept that waits past it throws, and runCatching turns
            // that into a null return.
            val socket = runCatching { server.accept() }.getOrNull() ?: return null
            socket.use {
                // A browser may open a spare connection and send nothing on it: give up reading
                // after a few seconds and take the next connection.
                socket.soTimeout = 5_000
                val line = runCatching { socket.getInputStream().bufferedReader(Charsets.UTF_8).readLine() }.getOrNull()
                // return@use leaves only this connection; the socket closes and the loop accepts
                // the next one.
                if (line.isNullOrBlank()) return@use
                // In a request line such as "GET /?code=x HTTP/1.1" the second token is the path
                // with its query.
                val path = line.split(" ").getOrNull(1) ?: return@use
                val params = parse(path.substringAfter("?", ""))
                if (params["code"] == null && params["error"] == null) return@use
                // The error text is HTML-escaped before it goes into the page.
                val body = if (params["code"] != null) L("繋がりました。この頁は閉じて構いません。")
                else L("許されませんでした（{0}）。", params["error"]?.replace("&", "&amp;")?.replace("<", "&lt;")
                    ?.replace(">", "&gt;")?.replace("\"", "&quot;"))
                OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8).apply {
                    write("HTTP/1.1 200 OK\r\n")
                    write("Content-Type: text/html; charset=utf-8\r\n")
                    write("Connection: close\r\n\r\n")
                    write("<html><body style=\"font-family:sans-serif;padding:3em;color:#231F1B;background:#F3EFE7\">$body</body></html>")
                    flush()
                }
                // Returning here exits await itself, after use has closed the socket.
                return params
            }
        }
        return null
    }

    private fun parse(query: String): Map<String, String> =
        query.split("&").mapNotNull { pair ->
            val k = pair.split("=", limit = 2).getOrNull(0)
            val v = pair.split("=", limit = 2).getOrNull(1)
            // Pairs without '=' or without a key are dropped. "k=a=b" keeps "a=b" as the value,
            // and for a repeated key toMap keeps the last one.
            if (k.isNullOrBlank() || v == null) null else k to unescape(v)
        }.toMap()

    private fun unescape(encoded: String): String {
        if (!encoded.contains('%')) return encoded
        val sb = StringBuilder(encoded.length)
        var i = 0
        while (i < encoded.length) {
            val c = encoded[i]
            // A '%' needs two following characters. Each valid pair becomes one char with that
            // code, so "%3D" gives '='; a bad or cut-off escape is copied literally.
            if (c == '%' && i + 2 < encoded.length) {
                val hex = encoded.substring(i + 1, i + 3).toIntOrNull(16)
                if (hex != null) { sb.append(hex.toChar()); i += 3; continue }
            }
            sb.append(c); i++
        }
        return sb.toString()
    }
}
