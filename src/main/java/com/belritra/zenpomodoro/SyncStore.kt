package com.belritra.zenpomodoro

/** 同期の包みを置く場所の抽象。中身の合成は [SyncService] 側が行う。 */
interface SyncStore {
    /** UI のエラーメッセージ用の名前。 */
    val name: String

    /** 包みの本文を返す。読めなければ null。 */
    fun load(): String?

    /** 自分の包みを保存する。失敗なら false（エラーは [lastError] に出す）。 */
    fun save(text: String): Boolean

    /** 直近の保存失敗メッセージ。 */
    val lastError: String?
        get() = null

    /** 読める包みをすべて返す。既定は [load] の結果だけ。 */
    fun loadAll(): List<String> = listOfNotNull(load())
}
