/*
 * Synthesizes a bell tone into a float buffer and plays it on a new thread for each cue. render
 * sums decaying sine partials over the bell's fundamental, adds a filtered noise burst for the
 * strike, then fades the head and the tail. play opens a mono 44.1 kHz output, writes the buffer
 * and closes it. Each public cue returns silently when sound is disabled in the settings.
 */
package com.belritra.zenpomodoro

import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

internal const val SAMPLE_RATE = 44100

// 節目に鳴らす鐘の音を合成して鳴らす。
object Chime {
    // 集中／休み それぞれの区切りで呼ぶ。音が無効なら鳴らさない（設定）。
    fun strike(phase: Phase) {
        val settings = Zen.instance.settings
        if (!settings.soundEnabled) return
        val bell = settings.bell          // 鳴らす度に読む
        // Every phase other than Focus gets the deeper pitch, and rendering runs off the caller's
        // thread so the caller is never blocked by synthesis.
        Thread { play(render(bell, phase != Phase.Focus)) }.start()
    }

    // 開いたときの合図。音を出さない設定なら黙る。
    fun opened() {
        val settings = Zen.instance.settings
        if (!settings.soundEnabled) return
        Thread { play(render(settings.bell, false)) }.start()
    }

    // 準備が一枚進んだときの合図。音を出さない設定なら黙る。
    fun preparationAdvanced() {
        if (!Zen.instance.settings.soundEnabled) return
        // This cue always uses Inkin, whatever bell the settings choose.
        Thread { play(render(Bell.Inkin, false)) }.start()
    }

    // 鐘のモデルから音を合成する。
    fun render(bell: Bell, deep: Boolean): FloatArray {
        // The buffer length comes from the tail length, so a 3.0 s tail gives 132300 samples.
        val n = (bell.tail * SAMPLE_RATE).toInt()
        val samples = FloatArray(n)
        // deep なら基音を 0.84 倍に低くする。
        val fundamental = if (deep) bell.base * 0.84 else bell.base
        // 打音：減衰するノイズを状態変数フィルタに通し、合図の頭に重ねる。
        val d = 0.3                                            // 減衰（低いほど長く響く）
        // This is the state-variable filter coefficient 2·sin(π·fc/fs), with the cutoff capped at
        // 0.45·44100 ≈ 19845 Hz so it stays below Nyquist.
        val f = 2.0 * Math.sin(Math.PI * Math.min(fundamental * bell.strikeRatio, SAMPLE_RATE * 0.45) / SAMPLE_RATE)
        var low = 0.0; var band = 0.0
        for (i in 0 until n) {
            val t = i.toDouble() / SAMPLE_RATE
            var y = 0.0
            for ((ratio, weight) in bell.partials) {          // 倍音ごとに減衰が違う＝高い音ほど早く消える
                // Higher partials fade faster: with decay 2 and ratio 3, the envelope is
                // exp(-t·7.2).
                val decayHere = exp(-t * (bell.decay * 0.6 + ratio * bell.decay))
                y += sin(2.0 * Math.PI * fundamental * ratio * t) * weight * decayHere
            }
            // The noise envelope exp(-110t) falls to about a third of its level after 10 ms, so it
            // only colours the attack.
            val erratic = (Random.nextDouble() - 0.5) * exp(-t * 110.0)       // 非調和な乱れ
            // The update order matters: band is computed from the previous low, and low then uses
            // the new band.
            val noise = erratic - low - d * band
            band += f * noise
            low += f * band
            y += band * bell.strike * 2.2                              // 打＝速く減衰する撃音
            samples[i] = (y * 0.24).toFloat()
        }
        fadeIn(samples, 0.004)
        // The fade-out lasts 70% of the tail, capped at 6 s, so a 4 s tail fades over 2.8 s and a
        // 10 s tail over 6 s.
        fadeOut(samples, min(6.0, bell.tail * 0.7))   // tail は結びの終わりへ（最大6秒で頭打ち）
        return samples
    }

    // 余韻を完全に無音へ落とす（コサイン窓）。
    fun fadeOut(buffer: FloatArray, seconds: Double) {
        // Capping at the buffer size keeps start at zero or above when the fade is longer than the
        // sound.
        val n = ((seconds * SAMPLE_RATE).toInt()).coerceAtMost(buffer.size)
        val start = buffer.size - n
        for (i in 0 until n) {
            val u = i.toDouble() / n
            // The raised-cosine gain runs from 1 at u = 0, through 0.5 at the midpoint, down
            // toward 0 at the end.
            buffer[start + i] *= (0.5 * (1 + Math.cos(Math.PI * u))).toFloat()
        }
    }

    private fun fadeIn(buffer: FloatArray, seconds: Double) {
        val n = ((seconds * SAMPLE_RATE).toInt()).coerceAtMost(buffer.size)
        // A linear ramp where 0.004 s is 176 samples, which softens the onset click.
        for (i in 0 until n) buffer[i] *= (i.toFloat() / n)
    }

    private fun play(buffer: FloatArray) {
        // A new line is opened for each sound, and nothing plays if none is available.
        val out = openAudio(SAMPLE_RATE, 1, 1f) ?: return
        out.write(buffer)
        out.close()   // drain → stop → close：最後の音を切らずに鳴らし切る
    }
}
