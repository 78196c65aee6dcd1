/*
 * Scans every .kt file under src/main/java for calls to L whose first argument is built only from
 * string literals. Each literal is rebuilt as Kotlin would read it, and the test checks that
 * English.table has every such key. A second test checks that L fills {0} with its argument, picks
 * singular or plural, and follows Lang.isJapanese.
 */
package com.belritra.zenpomodoro

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class EnglishTest {
    /**
     * Matches a possibly empty run of whitespace, line comments and block comments. Because it can
     * match nothing, skip always gets a match.
     */
    private val gap = Regex("""(?:\s|//[^\n]*|/\*.*?\*/)*""", RegexOption.DOT_MATCHES_ALL)
    /**
     * Group 1 is a raw triple-quoted string and group 2 an ordinary string's body with escapes
     * still in it. The lookahead makes a raw string that ends in a quote take the last three
     * quotes as its end.
     */
    private val lit = Regex("\"\"\"(.*?)\"\"\"(?!\")|\"((?:\\\\.|[^\"\\\\\n])*)\"", RegexOption.DOT_MATCHES_ALL)

    private fun skip(src: String, at: Int): Int = gap.matchAt(src, at)!!.range.last + 1

    /** 普通の文字列の中身を Kotlin と同じに読む。テンプレートなら null。 */
    private fun unescape(s: String): String? {
        val b = StringBuilder()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c == '\\') {
                // The lit pattern only lets a backslash stand before another character, so i + 1
                // is always in range.
                val n = s[i + 1]
                if (n == 'u') b.append(s.substring(i + 2, i + 6).toInt(16).toChar())
                else b.append(when (n) { 'n' -> '\n'; 't' -> '\t'; 'r' -> '\r'; 'b' -> '\b'; else -> n })
                i += if (n == 'u') 6 else 2
                continue
            }
            // A $ before {, a letter or _ starts a template, whose key cannot be known from the
            // source, so the whole call is skipped.
            if (c == '$' && i + 1 < s.length && (s[i + 1] == '{' || s[i + 1].isLetter() || s[i + 1] == '_')) return null
            b.append(c)
            i++
        }
        return b.toString()
    }

    /** L( の引数が文字列(+ でつないだものも)だけのとき、その鍵。変数やテンプレートは飛ばす。 */
    private fun keys(src: String): List<String> = Regex("""(?<![\w.])L\(""").findAll(src).mapNotNull { m ->
        var i = skip(src, m.range.last + 1)
        val parts = StringBuilder()
        while (true) {
            // Anything other than a literal after L( or after a + drops the call.
            val l = lit.matchAt(src, i) ?: return@mapNotNull null
            val raw = l.groups[1]?.value
            parts.append(if (raw != null) raw.takeUnless { Regex("""\$[{A-Za-z_]""").containsMatchIn(it) } ?: return@mapNotNull null
                         else unescape(l.groupValues[2]) ?: return@mapNotNull null)
            i = skip(src, l.range.last + 1)
            if (src[i] != '+') break
            i = skip(src, i + 1)
        }
        // The key counts only if the literal chain ends the first argument. For L("a" + "b", n)
        // the key is "ab", while a chain followed by anything else is dropped.
        if (src[i] == ',' || src[i] == ')') parts.toString() else null
    }.toList()

    @Test
    fun everyKeyHasEnglish() {
        val sources = File("src/main/java").walk().filter { it.extension == "kt" }.toList()
        val found = sources.flatMap { keys(it.readText()) }.toSet()
        // A low count would mean the scanner had stopped finding calls, which would let the
        // missing-key check pass with nothing to check.
        assertTrue(found.size > 100, "too few L keys found: ${found.size}")
        val missing = found.filterNot { it in English.table }
        assertTrue(missing.isEmpty(), "no English for:\n" + missing.joinToString("\n"))
    }

    @Test
    fun lFollowsLanguage() {
        val before = Lang.isJapanese
        try {
            Lang.isJapanese = false
            assertEquals("Untouched for 1 day", L("{0} 日、触れていません", 1))
            // 1 gives "day" and 12 gives "days", so the English form is chosen by the number
            // passed.
            assertEquals("Untouched for 12 days", L("{0} 日、触れていません", 12))
            Lang.isJapanese = true
            assertEquals("1 日、触れていません", L("{0} 日、触れていません", 1))
        } finally {
            Lang.isJapanese = before
        }
    }
}
