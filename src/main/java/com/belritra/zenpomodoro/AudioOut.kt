package com.belritra.zenpomodoro

/**
 * 環境音など生成波形をストリーム再生する出力。送り手スレッドは
 * [write] で PCM を切れ目なく渡し、[close] で停止する。
 */
interface AudioOut {
    /** 連続サンプルを書き込む。 */
    fun write(chunk: FloatArray)

    /** 再生中の音量だけを切り替える（0.0–1.0）。 */
    fun setVolume(volume: Float)

    /** 再生を止めて資源を解放する。 */
    fun close()
}
