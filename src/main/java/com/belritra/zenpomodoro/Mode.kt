/*
 * Defines the sitting modes, each with its phase order, per-phase minutes and display text.
 * phaseAt, rhythm and durationLabel read sequence first and use their own fallback only when it is
 * null, as it is for Clock and Rounds; fixedMinutes maps a phase and mode to minutes.
 */
package com.belritra.zenpomodoro

/** 座りかた。坐と経行の並び(リズム)と、画面に見せる説明を持つ。 */
enum class Mode(val key: String, val title: String) {
    Open("open", "任運"),
    Chore("chore", "小坐"),
    Quick("quick", "一坐"),
    Hour("hour", "一炷"),
    Clock("clock", "常住"),
    Rounds("rounds", "巡香"),
    ;

    /** 読みと短い説明。sessionsUntilLongBreak は文面に使わない。 */
    fun detail(sessionsUntilLongBreak: Int): String = when (this) {
        Open -> L("にんぬん ・ 時を決めず、やめるまで")
        Chore -> L("しょうざ ・ 短く腰を据える。返信や片づけをひとつ")
        Quick -> L("いちざ ・ 腰を据えて、{0}分坐って {1}分の経行", QUICK_MINUTES, FLOW_BREAK_MINUTES)
        Hour -> L("いっちゅう ・ 線香一本ぶん。{0}分坐って、{1}分の経行", SITTING_MINUTES, KINHIN_MINUTES)
        Clock -> L("じょうじゅう ・ 時計のとおりに。毎時0分と30分から{0}分坐り、残りは経行。", QUICK_MINUTES)
        Rounds -> L("じゅんこう ・ 作務をひとつずつ巡る。済めば次へ")
    }

    /** 決まった並びを持つモードの間。Clock と Rounds は固定の並びを持たず null。 */
    val sequence: List<Phase>?
        get() = when (this) {
            Open, Chore -> listOf(Phase.Focus)
            Quick, Hour -> listOf(Phase.Focus, Phase.ShortBreak)
            Clock, Rounds -> null
        }

    /** index 番目(0始まり)の間。並びがあればそこから引き、なければ坐と経行を交互に返す。 */
    fun phaseAt(index: Int, sessionsUntilLongBreak: Int): Phase? {
        // A fixed sequence does not wrap: past its end getOrNull gives null, so Quick at index 2
        // returns null.
        sequence?.let { return it.getOrNull(index) }
        if (index < 0) return null
        // Without a sequence the phases alternate and LongBreak is never returned; for example,
        // Clock at index 3 gives ShortBreak.
        return if (index % 2 == 0) Phase.Focus else Phase.ShortBreak
    }

    val isOpenEnded: Boolean get() = this == Open

    /** 茶礼までの坐の回数。timings によらず一定。 */
    fun sessions(timings: Timings): Int = SESSIONS_PER_TEA

    /**
     * Every mode without a sequence is Rounds or Clock, so this is true for all six modes.
     */
    val advancesAutomatically: Boolean get() = sequence != null || usesRounds || followsClock

    // 巡香:作務をひと区切りずつ巡る回
    val usesRounds: Boolean get() = this == Rounds
    // 常住:時計に合わせて坐る回
    val followsClock: Boolean get() = this == Clock

    /** この回で鳴る間の並び。固定の並びがなければ、巡香は坐を3回、ほかは坐と経行を2回ずつ。 */
    fun rhythm(sessionsUntilLongBreak: Int): List<Phase> =
        sequence ?: when {
            // Rounds plays three sittings with a break between each; Clock falls to the else
            // branch and gets four phases.
            usesRounds -> listOf(Phase.Focus, Phase.ShortBreak, Phase.Focus, Phase.ShortBreak, Phase.Focus)
            else -> listOf(Phase.Focus, Phase.ShortBreak, Phase.Focus, Phase.ShortBreak)
        }

    /**
     * sessions always gives 4 and detail does not use its argument, so this text is the same for
     * any timings.
     */
    fun detailText(timings: Timings): String = detail(sessions(timings))

    companion object {
        /** 一炷:坐と経行の分 */
        const val SITTING_MINUTES = 50
        const val KINHIN_MINUTES = 10
        /** 一坐・常住の坐の分 */
        const val QUICK_MINUTES = 25
        /** 小坐:短い坐の分 */
        const val CHORE_MINUTES = 10
        /** 巡香:ひと区切りの長さと、区切りの間の分 */
        const val ROUND_MINUTES = 10
        const val ROUND_BREAK_MINUTES = 1
        /** 既定の経行の分 */
        const val FLOW_BREAK_MINUTES = 5
        const val TEA_MINUTES = 15
        /** 坐4回ごとに茶礼1回 */
        const val SESSIONS_PER_TEA = 4

        /** 間ごとの固定の分。坐と経行の長さは座りかたで変わり、茶礼は一定。 */
        fun fixedMinutes(phase: Phase, mode: Mode): Int = when (phase) {
            // Open, Quick and Clock all reach the else branch, so each sits for 25 minutes, while
            // Hour sits for 50.
            Phase.Focus -> when (mode) {
                Chore -> CHORE_MINUTES    // しょうざ
                Rounds -> ROUND_MINUTES   // じゅんこう
                Hour -> SITTING_MINUTES   // いっちゅう
                else -> QUICK_MINUTES     // いちざ・じょうじゅう
            }
            Phase.ShortBreak -> when (mode) {
                Rounds -> ROUND_BREAK_MINUTES
                Hour -> KINHIN_MINUTES
                else -> FLOW_BREAK_MINUTES
            }
            // Tea is 15 minutes whatever the mode.
            Phase.LongBreak -> TEA_MINUTES
        }
    }

    /** 選んだときに見せる長さ。任運=決めない、巡香=ひと区切りぶん、常住=続くかぎり、ほかは並びの合計。 */
    fun durationLabel(timings: Timings): String = when {
        // Open is checked first because it also has a sequence; without this branch it would show
        // the summed length of a single sitting.
        isOpenEnded -> L("決めない")
        usesRounds -> L("ひとつ{0}分", ROUND_MINUTES)
        followsClock -> L("続くかぎり")
        else -> estimateLabel(minutesOf((sequence ?: emptyList()).sumOf { timings.duration(it, this) }))
    }
}
