/*
 * Defines the selectable bell timbres as fixed tone parameters: a base frequency, a list of
 * (ratio, amplitude) partials, and decay, tail, strike and strikeRatio values. Each entry also
 * carries Japanese title and detail text, which is read through L. from restores an entry from its
 * stored name.
 */
package com.belritra.zenpomodoro

/**
 * 音の選択肢。基音 [base] のまわりに置く非整数倍の音（partials）で、
 * それぞれの響きを作る。
 */
enum class Bell(
    private val titleJa: String,
    private val detailJa: String,
    /** 基音の周波数。 */
    val base: Double,
    /** 非整数倍と振幅の重み (倍率, 振幅)。 */
    val partials: List<Pair<Double, Double>>,
    /** 減衰の速さ。 */
    val decay: Double,
    /** 余韻の長さ。 */
    val tail: Double,
    /** 打音の強さ。 */
    val strike: Double,
    /** 打音の周波数比。 */
    val strikeRatio: Double = 7.0,
) {
    /**
     * Bonsho is the fallback entry. If the partial ratios multiply the base, its 2.76 partial lies
     * near 82.0 × 2.76 ≈ 226.3 Hz.
     */
    Bonsho(
        "梵鐘",
        "ぼんしょう ・ 堂の外の大鐘。低く、長く尾を引く", 82.0,
        listOf(1.0 to 1.0, 2.0 to 0.62, 2.76 to 0.42, 5.40 to 0.22, 8.93 to 0.12, 13.34 to 0.06),
        decay = 0.32, tail = 9.0, strike = 0.35, strikeRatio = 8.0,
    ),
    Kansho(
        "喚鐘",
        "かんしょう ・ 次へ促す、少し軽い鐘", 174.0,
        listOf(1.0 to 1.0, 2.04 to 0.58, 2.78 to 0.38, 4.16 to 0.18, 5.60 to 0.09),
        decay = 0.40, tail = 7.0, strike = 0.30, strikeRatio = 7.5,
    ),
    /**
     * Keisu passes strikeRatio = 7.0 explicitly, which equals the default.
     */
    Keisu(
        "鏧子",
        "けいす ・ 読経の始めと終わりの鉢。澄んで、長い", 196.0,
        listOf(1.0 to 1.0, 2.74 to 0.40, 5.42 to 0.16, 8.61 to 0.07),
        decay = 0.18, tail = 11.0, strike = 0.20, strikeRatio = 7.0,
    ),
    Inkin(
        "引磬",
        "いんきん ・ 手に提げる小さな鈴。高く、澄む", 880.0,
        listOf(1.0 to 1.0, 2.41 to 0.34, 4.12 to 0.15, 6.83 to 0.06),
        decay = 0.95, tail = 4.5, strike = 0.30, strikeRatio = 4.0,
    ),
    /**
     * Mokugyo is the only entry whose first partial amplitude is below 1.0 (0.55). Its decay of
     * 9.0 is far above every other entry's, and it has the shortest tail at 1.2.
     */
    Mokugyo(
        "木魚",
        "もくぎょ ・ 木を打つ音。余韻を引かず、短い", 150.0,
        listOf(1.0 to 0.55, 1.63 to 0.35, 2.31 to 0.18),
        decay = 9.0, tail = 1.2, strike = 1.0, strikeRatio = 3.0,
    );

    /** 表示名（UI 言語に追従）。 */
    val title: String get() = L(titleJa)

    /** 一行だけの説明（UI 言語に追従）。 */
    val detail: String get() = L(detailJa)

    companion object {
        // Unlike Ambience.from, this matches the enum name. "Kansho" resolves, while "kansho", an
        // unknown key or null returns Bonsho.
        fun from(key: String?): Bell = entries.firstOrNull { it.name == key } ?: Bonsho
    }
}
