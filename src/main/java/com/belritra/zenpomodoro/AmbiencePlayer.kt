/*
 * Plays one looping ambient sound at a time on a background thread. start first calls stop to tear
 * down earlier playback, then opens a stereo output at 44100 Hz and starts a thread that fills a
 * 4096-float buffer from an AmbienceVoice and writes it for as long as running stays true.
 */
package com.belritra.zenpomodoro

/**
 * 環境音をループで流すプレイヤー。
 * [AmbienceVoice] が連続サンプルを生成し、[openAudio] で開いたストリームへ流す。
 * 開始のたびに停止して作り直す。
 */
object AmbiencePlayer {

    private var out: AudioOut? = null
    private var thread: Thread? = null

    /**
     * Volatile so that the writer thread sees the false set by stop and leaves its loop.
     */
    @Volatile private var running: Boolean = false

    val isPlaying: Boolean get() = running

    /** [kind] の環境音を [volume]（0.0–1.0）で流し始める。[Ambience.None] なら何もしない。 */
    fun start(kind: Ambience, volume: Float) {
        stop()
        if (kind == Ambience.None) return
        val voice = AmbienceVoice(kind, SAMPLE_RATE.toDouble())
        // If openAudio returns null, start returns with nothing playing and running still false.
        val audio = openAudio(sampleRate = SAMPLE_RATE, channels = 2, volume = volume.coerceIn(0f, 1f)) ?: return
        out = audio
        running = true
        thread = Thread {
            val chunk = FloatArray(CHUNK_SIZE)
            while (running) {
                voice.fill(chunk)
                audio.write(chunk)
            }
        }.also { it.start() }
    }

    fun stop() {
        running = false
        // Waits up to 500 ms for the loop to finish before the output is closed; any failure from
        // close is swallowed by runCatching.
        thread?.join(500)
        thread = null
        runCatching { out?.close() }
        out = null
    }

    /** 再生中の音量だけを切り替える。 */
    fun setVolume(volume: Float) {
        out?.setVolume(volume.coerceIn(0f, 1f))
    }

    private const val SAMPLE_RATE = 44100
    private const val CHUNK_SIZE = 4096
}
