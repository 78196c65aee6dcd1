/*
 * Declares a typed key-value settings store in which every getter takes a fallback and every
 * setter is split by value type.
 */
package com.belritra.zenpomodoro

/// キーと値の設定を読み書きするための層。
interface Prefs {
    fun contains(key: String): Boolean
    fun getInt(key: String, fallback: Int): Int
    fun getLong(key: String, fallback: Long): Long
    fun getFloat(key: String, fallback: Float): Float
    fun getBoolean(key: String, fallback: Boolean): Boolean
    /**
     * Both the fallback and the result are nullable here, as is the result of getStringSet.
     */
    fun getString(key: String, fallback: String?): String?
    fun getStringSet(key: String, fallback: Set<String>): Set<String>?
    fun putInt(key: String, value: Int)
    fun putLong(key: String, value: Long)
    fun putFloat(key: String, value: Float)
    fun putBoolean(key: String, value: Boolean)
    fun putString(key: String, value: String?)
    fun putStringSet(key: String, value: Set<String>)
    fun remove(key: String)
}
