/*
 * Lists the selectable ambient sounds. Each entry pairs a stable key string with Japanese title
 * and detail text, which the title and detail getters pass through L on every read; from maps a
 * stored key back to an entry.
 */
package com.belritra.zenpomodoro

/** 環境音の選択肢。None は無音。 */
enum class Ambience(
    val key: String,
    private val titleJa: String,
    private val detailJa: String,
) {
    None("none", "無音", "何も流さない"),
    Bell("bell", "鈴の間", "ときおり鉢が撞かれ、堂に響きが残る"),
    SingingBowl("singingBowl", "シンギングボウル", "縁をこすり続けて鳴らす。うなりが寄せては引く"),
    WaterJar("waterJar", "水琴窟", "甕にしずくが落ち、澄んだ音が返る"),
    Chime("chime", "風鈴", "風の吹くたび、硝子が鳴る"),
    Stream("stream", "せせらぎ", "石をまわる水の流れ"),
    Surf("surf", "潮騒", "寄せては返す波。長い息づかい"),
    Rain("rain", "雨", "軒を打つ雨。粒と、低い響き"),
    Wind("wind", "松風", "松を渡る風。寄せては引く"),
    Insects("insects", "虫の音", "宵の草むら。三匹ほどの鈴虫"),
    Embers("embers", "炭火", "炭がはぜる。低い熱の音"),
    Heartbeat("heartbeat", "心音", "胸に耳をあてたときの鼓動。息づかいで、速さがわずかに揺れる");

    /** 表示名（UI 言語に追従）。 */
    val title: String get() = L(titleJa)

    /** 一行だけの説明（UI 言語に追従）。 */
    val detail: String get() = L(detailJa)

    companion object {
        // Matches on the key field, not the enum name, so "singingBowl" gives SingingBowl while
        // "SingingBowl", an unknown key or null falls back to None.
        fun from(key: String?): Ambience = entries.firstOrNull { it.key == key } ?: None
    }
}
