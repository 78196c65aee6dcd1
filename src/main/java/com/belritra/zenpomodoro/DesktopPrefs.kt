/*
 * Keeps typed settings as strings in a Java properties file, loaded once when constructed. Every
 * put or remove changes the in-memory table and rewrites the whole file; reads parse the stored
 * string and return the fallback when it is missing or unparsable.
 */
package com.belritra.zenpomodoro

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

/**
 * Desktop settings backed by a plain Java properties file.
 */
internal class DesktopPrefs(private val file: File) : Prefs {
    private val values = Properties()

    init {
        if (file.exists()) {
            FileInputStream(file).use { values.load(it) }
        }
    }

    private fun save() {
        // Creates any missing directories first; a file with no parent skips this step.
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { values.store(it, "一行三昧") }
    }

    private fun raw(key: String): String? = values.getProperty(key)

    override fun contains(key: String) = raw(key) != null

    override fun getInt(key: String, fallback: Int) = raw(key)?.toIntOrNull() ?: fallback

    override fun getLong(key: String, fallback: Long) = raw(key)?.toLongOrNull() ?: fallback

    override fun getFloat(key: String, fallback: Float) = raw(key)?.toFloatOrNull() ?: fallback

    /**
     * Only the exact lowercase true or false parse, so a stored "TRUE" gives the fallback.
     */
    override fun getBoolean(key: String, fallback: Boolean) = raw(key)?.toBooleanStrictOrNull() ?: fallback

    override fun getString(key: String, fallback: String?) = raw(key) ?: fallback

    /**
     * An empty set is stored as "" and reads back empty; an element containing a newline would
     * come back split.
     */
    override fun getStringSet(key: String, fallback: Set<String>): Set<String>? =
        raw(key)?.split("\n")?.filter { it.isNotEmpty() }?.toSet() ?: fallback

    override fun putInt(key: String, value: Int) = put(key, value.toString())

    override fun putLong(key: String, value: Long) = put(key, value.toString())

    override fun putFloat(key: String, value: Float) = put(key, value.toString())

    override fun putBoolean(key: String, value: Boolean) = put(key, value.toString())

    override fun putString(key: String, value: String?) = put(key, value)

    override fun putStringSet(key: String, value: Set<String>) = put(key, value.joinToString("\n"))

    override fun remove(key: String) = put(key, null)

    /**
     * A null value deletes the key, which serves both remove and putString(null).
     */
    private fun put(key: String, value: String?) {
        if (value == null) values.remove(key) else values.setProperty(key, value)
        save()
    }
}
