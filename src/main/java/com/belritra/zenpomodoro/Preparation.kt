/*
 * Defines the three ordered steps shown before focus, each with a word, reading, instruction and
 * duration in seconds. Callers start at first and follow next until Mind returns null. needed
 * decides whether to show them at all.
 */
package com.belritra.zenpomodoro

/// 集中に入る前の整え方。身・息・心の3段を順にたどる。
enum class Preparation(val word: String, val reading: String, val instruction: String, val seconds: Double) {
    Body("調身", "ちょうしん", "背をのばし、肩の力を抜いて、姿勢を整えて", 4.0),
    /**
     * Breath is the only step whose breathes is true, and it lasts longest at 6 seconds.
     */
    Breath("調息", "ちょうそく", "ひとつ、深く息を吸って、ゆっくり吐いて", 6.0),
    Mind("調心", "ちょうしん", "心を、これから向き合うことへ", 4.0);

    /// 読みの行（日本語なら読みがな、それ以外では訳した言い回し）。
    val readingLine: String
        get() = if (Lang.isJapanese) reading else when (this) {
            Body -> L("身を調える")
            Breath -> L("息を調える")
            Mind -> L("心を調える")
        }

    /// この段が呼吸するか（円が脈打つ）。
    val breathes: Boolean get() = this == Breath

    /// 次の段（心の次はなし・集中が始まる）。
    val next: Preparation? get() = when (this) {
        Body -> Breath
        Breath -> Mind
        Mind -> null
    }

    /**
     * needed is true when lastEnded is null; otherwise 300000 ms since the last end gives false
     * and 300001 ms gives true.
     */
    companion object {
        /// 整え始める起点（身）。
        val first: Preparation = Body

        /// これより長く空いたら、集中を始める前に整えを出す。
        const val SETTLED_MS = 5 * 60 * 1000L

        /// 整えるべきか（終わってから5分より以後に続けるなら、整え直す）。
        fun needed(lastEnded: Long?, now: Long = System.currentTimeMillis()): Boolean =
            lastEnded == null || (now - lastEnded) > SETTLED_MS
    }
}
