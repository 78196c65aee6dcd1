/*
 * Builds sound one sample at a time from small stateful parts: a Chamberlin band-pass filter, a
 * one-pole lowpass, an xorshift noise source, a struck bank of decaying partials, a gliding sine
 * with vibrato, and a filtered, decaying crackle. Each generator is armed by strike or trigger and
 * then pulled with next once per output sample, using the same sample rate throughout. Crackle
 * owns its own StateVariable and filters whatever excitation the caller passes in, such as
 * Noise.next. All state lives in private fields of each instance.
 */
package com.belritra.zenpomodoro

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin

/**
 * One full cycle in radians; the oscillators below wrap their phases by subtracting it.
 */
private const val TAU = 2 * PI

/**
 * 音作りの小さな部品。共振子・フィルタ・包絡線・雑音源を、それぞれ小さな状態だけで持つ。
 */
object DSP {

    /** Chamberlin(状態変数) 型の 2 次フィルタ。バンドパス出力を返す。f は 2sin(π fc/fs)。 */
    class StateVariable {
        private var low = 0.0
        private var band = 0.0
        /**
         * One filter step: high uses the previous low and band, band integrates high, then low
         * integrates the new band, and q scales how strongly band is fed back.
         */
        fun process(input: Double, f: Double, q: Double): Double {
            val high = input - low - q * band
            band += f * high
            low += f * band
            // Caps both integrators at ±8 so their state cannot grow without limit.
            band = band.coerceIn(-8.0, 8.0)
            low = low.coerceIn(-8.0, 8.0)
            return band
        }
    }

    /** 一極ローパス。 */
    class OnePole {
        private var z = 0.0
        fun process(input: Double, coefficient: Double): Double {
            // Moves z toward input by the fraction coefficient: with z 0, input 1 and coefficient
            // 0.25, successive outputs are 0.25 and then 0.4375.
            z += (input - z) * coefficient
            return z
        }
    }

    /** 決定的な疑似乱数(xorshift)。next は -1..1 を返す。 */
    class Noise(seed: Long) {
        /**
         * Setting the low bit keeps the state nonzero, since an all-zero xorshift state would stay
         * zero forever.
         */
        private var state = seed or 1L
        fun next(): Double {
            state = state xor (state shl 13)
            state = state xor (state ushr 7)
            state = state xor (state shl 17)
            return state / Long.MAX_VALUE.toDouble()
        }

        // 0..1
        fun unit(): Double = (next() + 1) * 0.5
    }

    /**
     * 打撃で鳴るパーシャルのバンク。各パーシャルは打撃後に指数減衰し、
     * 比・レベル・減衰時間の組み合わせで音色が変わる。
     */
    class Resonator(
        private val ratios: DoubleArray,
        private val levels: DoubleArray,
        private val decays: DoubleArray,
        private val detune: Double = 1.0017,
    ) {
        /**
         * Each partial runs two phases, one at f and one at f times detune; amplitudes start at
         * zero, so next returns 0 until strike is called.
         */
        private val phaseA = DoubleArray(ratios.size)
        private val phaseB = DoubleArray(ratios.size)
        private val amplitude = DoubleArray(ratios.size)

        fun strike(strength: Double) {
            for (i in amplitude.indices) {
                // 打撃強度で高次パーシャルが相対的に強くなる(強打ほど明るい)
                val brightness = 0.55 + 0.45 * strength
                // Replaces amplitudes without resetting phases; at strength 0.5, brightness is
                // 0.775, so partial 2 gets levels[2] × 0.5 × 0.6006 ≈ 0.30 × levels[2].
                amplitude[i] = levels[i] * strength * brightness.pow(i)
            }
        }

        fun next(fundamental: Double, sampleRate: Double): Double {
            var sum = 0.0
            for (i in ratios.indices) {
                // Quiet partials are skipped and their phases stop advancing; decay only lowers
                // amplitude, so they stay skipped until the next strike.
                if (amplitude[i] <= 0.0005) continue
                val f = fundamental * ratios[i]
                // 2 つをわずかにデチューンして合成(うなりで厚みを出す)
                phaseA[i] += TAU * f / sampleRate
                phaseB[i] += TAU * f * detune / sampleRate
                // A single subtraction keeps the phase in range while the per-sample step
                // TAU·f/sampleRate is below TAU.
                if (phaseA[i] > TAU) phaseA[i] -= TAU
                if (phaseB[i] > TAU) phaseB[i] -= TAU
                val partial = sin(phaseA[i]) * 0.6 + sin(phaseB[i]) * 0.4
                // After each sample the amplitude is multiplied by exp(-1/(decays[i]·sampleRate)),
                // so it falls to 1/e after decays[i] seconds, 24 s for the bowl's fundamental.
                sum += partial * amplitude[i]
                // 指数減衰(dt=1/fs)
                amplitude[i] *= exp(-1.0 / (decays[i] * sampleRate))
            }
            return sum
        }

        companion object {
            // 鉢: 非調和なパーシャルと長い尾。
            fun bowl(): Resonator = Resonator(
                ratios = doubleArrayOf(1.0, 2.74, 5.36, 8.91, 13.3),
                levels = doubleArrayOf(1.0, 0.42, 0.22, 0.12, 0.07),
                // 基音だけ長く、上は速く減衰 → 打った瞬間は明るく、余韻は太く長い
                decays = doubleArrayOf(24.0, 13.0, 8.0, 5.0, 3.2),
            )

            // 水がめ: 倍音が少なく短い余韻。
            fun waterJar(): Resonator = Resonator(
                ratios = doubleArrayOf(1.0, 2.09, 3.41),
                levels = doubleArrayOf(1.0, 0.34, 0.16),
                decays = doubleArrayOf(1.3, 0.7, 0.42),
                detune = 1.0026,
            )

            // 風鈴: 小さな金属の短めの余韻。
            fun chime(): Resonator = Resonator(
                ratios = doubleArrayOf(1.0, 2.76, 5.40),
                levels = doubleArrayOf(1.0, 0.30, 0.14),
                decays = doubleArrayOf(2.6, 1.3, 0.7),
                detune = 1.0031,
            )
        }
    }

    /**
     * グライドとビブラートのかかるサイン音。開始周波数から目標周波数へ寄せながら、
     * 包絡線で消えていく。
     */
    class Warble {
        private var phase = 0.0
        private var vibratoPhase = 0.0
        private var frequency = 0.0
        private var target = 0.0
        private var glide = 0.0           // 目標へ寄せる速さ(1/秒)
        private var vibratoRate = 0.0
        private var vibratoDepth = 0.0
        private var age = 0.0
        private var span = 0.0
        private var level = 0.0
        val isSounding: Boolean get() = level > 0.0 && age < span

        fun trigger(
            from: Double,
            to: Double,
            level: Double,
            seconds: Double,
            vibrato: Double,
            depth: Double,
        ) {
            frequency = from
            target = to
            span = seconds
            // next multiplies glide by 3.2, so the gap to target shrinks about as
            // exp(-3.2·t/seconds): gliding 800→400 Hz over 1 s leaves about 16 Hz at the end;
            // seconds ≤ 0 leaves span 0, so isSounding is false.
            glide = if (seconds > 0) 1.0 / seconds else 0.0
            vibratoRate = vibrato
            vibratoDepth = depth
            this.level = level
            age = 0.0
            phase = 0.0
            vibratoPhase = 0.0
        }

        fun next(sampleRate: Double): Double {
            if (!isSounding) return 0.0
            val dt = 1.0 / sampleRate
            age += dt
            // 目標周波数へ指数的に寄せる
            frequency += (target - frequency) * glide * dt * 3.2
            vibratoPhase += TAU * vibratoRate * dt
            // depth is a fractional frequency swing: 0.01 gives ±1%.
            val vib = if (vibratoDepth == 0.0) 0.0 else sin(vibratoPhase) * vibratoDepth
            phase += TAU * (frequency * (1.0 + vib)) * dt
            if (phase > TAU) phase -= TAU
            val attack = kotlin.math.min(1.0, age / 0.008)   // 8ms
            val release = kotlin.math.max(0.0, 1.0 - age / span)
            // Linear attack over 8 ms times the squared release, so at half the span the release
            // factor is 0.25.
            val envelope = attack * release * release
            // 第二倍音を少し足す
            return (sin(phase) + 0.16 * sin(phase * 2.0)) * envelope * level
        }
    }

    /** 単発のはじける音。励起信号を帯域通過させ、指数減衰させる。 */
    class Crackle {
        private val filter = StateVariable()
        private var level = 0.0
        private var decayCoefficient = 1.0
        private var f = 0.0
        private var q = 1.0
        val isSounding: Boolean get() = level > 0.0008
        /**
         * With fs 48000 and center 3000, f = 2·sin(π·0.0625) ≈ 0.390; the filter's state is not
         * cleared, so a previous tail carries into the new hit.
         */
        fun trigger(center: Double, q: Double, level: Double, decay: Double, sampleRate: Double) {
            // 正規化周波数 2sin(π fc/fs)
            f = 2.0 * sin(PI * center.coerceAtMost(sampleRate * 0.45) / sampleRate)
            this.q = q
            this.level = level
            decayCoefficient = exp(-1.0 / (decay * sampleRate))
        }
        fun next(excitation: Double): Double {
            if (!isSounding) return 0.0
            // Scales by level before decaying it, so the first sample uses the full trigger level.
            val out = filter.process(excitation, f, q) * level
            level *= decayCoefficient
            return out
        }
    }
}
