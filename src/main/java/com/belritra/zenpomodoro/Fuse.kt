/*
 * Holds a word and its reading plus a thank-you message; MESSAGE and CLOSING are getters, so L
 * runs again on every read.
 */
package com.belritra.zenpomodoro

object Fuse {
    const val WORD = "布施"
    const val READING = "ふせ"

    val MESSAGE: String
        get() = L(
            "このアプリを使ってよかったと思っていただけたなら、\n" +
                "そのぶんを、どうか世界のほうへ回してください。\n\n" +
                "隣の人の話を、最後まで聞く。\n" +
                "足もとのごみを、ひとつ拾う。\n" +
                "誰かに、ありがとうと言う。\n\n" +
                "それでこの世界がすこし良い場所になることが、\n" +
                "わたしたちにとって何よりの布施です。\n\n" +
                "お代はいただきません。"
        )

    val CLOSING: String get() = L("ありがとうございます")
}
