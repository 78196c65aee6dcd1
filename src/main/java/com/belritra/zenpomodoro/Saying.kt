/*
 * A saying held as three strings; equality compares all three.
 */
package com.belritra.zenpomodoro

data class Saying(
    /** 表記 */
    val phrase: String,
    /** 読み */
    val reading: String,
    /** 意味 */
    val gloss: String,
)
