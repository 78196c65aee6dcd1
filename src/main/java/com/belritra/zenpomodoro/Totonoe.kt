/*
 * Supplies localized texts for three tidy-up categories and a start index that stays the same all
 * day and moves on the next.
 */
package com.belritra.zenpomodoro

import java.util.Calendar
import java.util.Date
import kotlin.math.max

/** 整える項目の文言。 */
object Totonoe {
    /** 三つの区分の見出し。 */
    val LABELS: List<String> get() = listOf(L("抱えているもの"), L("身のまわり"), L("自分"))
    /** 区分の番号 (日本語なら漢数字)。 */
    val NUMERALS: List<String> get() = if (Lang.isJapanese) listOf("一", "二", "三") else listOf("1", "2", "3")

    /**
     * Getters build fresh lists on each read, so L() runs again every time and follows a language
     * change.
     */
    val SURROUNDINGS: List<String> get() = listOf(
        L("机の上を、ひとつ整える"),
        L("床や棚を、ひと拭きする"),
        L("鞄の中を整える"),
        L("玄関を、少し掃く"),
        L("使っていないものを、ひとつ手放す"),
        L("壊れたままのものを、ひとつ直すか、手放す"),
        L("植物や道具の手入れをする"),
        L("冷蔵庫の中を、ひと区画だけ整える"),
        L("スマホやパソコンの、要らないものを少し片づける"),
        L("いつも使う場所を、少し気持ちよくする"),
    )

    val ONESELF: List<String> get() = listOf(
        L("少し休む"),
        L("湯につかる"),
        L("散歩する"),
        L("早めに眠る"),
        L("好きなお茶を、ゆっくり飲む"),
        L("窓を開けて、深く息をする"),
        L("何もしない時間を、少しとる"),
        L("爪を切り、髪を整える"),
    )

    /**
     * 一年の通算日を件数で割った余り。同じ日なら同じ開始位置になる。
     */
    fun start(count: Int, on: Date = Date()): Int {
        val cal = Calendar.getInstance().apply { time = on }
        // Day 45 with count 10 gives 5; max turns a count of 0 into 1, so the result is 0 instead
        // of a division by zero.
        return cal[Calendar.DAY_OF_YEAR] % max(count, 1)
    }
}
