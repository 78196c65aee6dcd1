package com.belritra.zenpomodoro

import kotlin.math.PI
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Real-time renderer for one [Ambience] scene. Stateful: call [fill] repeatedly to get successive
 * stereo PCM. Everything is procedural, so each ambience is unbounded and loop-free.
 */
class AmbienceVoice(private val scene: Ambience, private val sampleRate: Double) {

    /** Time in seconds, advanced per sample; drives event timers and slow motions. */
    private var t = 0.0

    /** Struck resonator used by the bell, chime and water jar scenes. */
    private var resonator: DSP.Resonator = when (scene) {
        Ambience.WaterJar -> DSP.Resonator.waterJar()
        Ambience.Chime -> DSP.Resonator.chime()
        else -> DSP.Resonator.bowl()
    }
    /**
     * The first strike comes at 1.2 s. The jar and chime scenes rewrite strikeFundamental on every
     * strike, while the bell keeps 196 Hz.
     */
    private var nextStrike = 1.2
    private var strikeFundamental: Double = when (scene) {
        Ambience.WaterJar -> 880.0
        Ambience.Chime -> 1660.0
        else -> 196.0
    }

    /** Oscillator phases for the bell bed and the singing bowl's beating partial pairs. */
    private val bedPhase = DoubleArray(3)
    private val rimPhaseA = DoubleArray(4)
    private val rimPhaseB = DoubleArray(4)

    /** Shared noise sources. */
    private val rimBand = DSP.StateVariable()
    private val noiseL = DSP.Noise(0x9E3779B97F4A7C15uL.toLong())
    private val noiseR = DSP.Noise(0xD1B54A32D192ED03uL.toLong())

    /**
     * State-variable bands used by multiple scenes. Unused ones simply idle.
     */
    private val bands = Array(6) { DSP.StateVariable() }
    private val smooth = Array(6) { DSP.OnePole() }

    /** Brown-noise accumulators, one per channel. */
    private var brownL = 0.0
    private var brownR = 0.0

    /** Sparse event voices for rain taps and ember pops. */
    private val crackles = Array(6) { DSP.Crackle() }
    private var crackleTurn = 0

    /** Shared RNG for scheduling. */
    private val chance = DSP.Noise(0x2545F4914F6CDD1DuL.toLong())

    /**
     * One species in the insect field: band resonance for the body pitch, an optional tremolo rate,
     * a burst length, a recurrence period, a pulse count, a pitch descent per pulse, a level and a
     * stereo pan.
     */
    class InsectKind(
        val pitch: Double,
        val resonance: Double,
        val tremolo: Double,
        val burst: Double,
        val period: Double,
        val pulses: Int,
        val descent: Double,
        val level: Double,
        val pan: Double,
    )

    companion object {
        /** The insect species, each with its own pitch, rhythm and pan. */
        val insectKinds = listOf(
            InsectKind(4200.0, 0.14, 46.0, 0.36, 1.9, 1, 0.0, 0.26, 0.30), // cricket
            InsectKind(3400.0, 0.18, 0.0, 0.44, 3.4, 3, 0.06, 0.24, 0.72), // bush cricket
            InsectKind(2750.0, 0.24, 0.0, 0.32, 1.3, 4, 0.0, 0.17, 0.52), // cicada
            InsectKind(4700.0, 0.11, 26.0, 1.7, 5.6, 1, 0.0, 0.10, 0.18), // far katydid
        )
    }

    private val insectBands = Array(insectKinds.size) { DSP.StateVariable() }
    private val insectNext = DoubleArray(insectKinds.size) { 0.3 + 0.7 * it }
    private val insectUntil = DoubleArray(insectKinds.size)
    private val chorusBand = DSP.StateVariable()

    /** Heartbeat timing and shared impulse voices. */
    private var beatAt = 0.6
    private var dubAt = -1.0
    private var beatPeriod = 1.03
    private var thumpPhase = 0.0
    private var thumpLevel = 0.0
    private var thumpFrequency = 52.0
    private var thumpDecay = 0.0
    private val thumpBurst = DSP.Crackle()

    /** Birdsong: short phrases played by glide oscillators. */
    private val warbles = Array(3) { DSP.Warble() }
    private var warbleTurn = 0
    private var birdNextPhrase = 5 + 8 * chance.unit()
    private var birdNextNote = 0.0
    private var birdNotesLeft = 0
    private var birdKind = 0
    private var birdPitch = 3200.0

    /**
     * Out is interleaved stereo, left at even indices and right at odd, so its size must be even;
     * an odd size throws on the last frame. The clock t advances by one sample period per frame,
     * not per array slot.
     */
    fun fill(out: FloatArray) {
        val dt = 1.0 / sampleRate
        var i = 0
        while (i < out.size) {
            val (left, right) = value()
            out[i] = left.toFloat()
            out[i + 1] = right.toFloat()
            t += dt
            i += 2
        }
    }

    /** One stereo sample for the current scene. */
    private fun value(): Pair<Double, Double> = when (scene) {
        Ambience.SingingBowl -> singingBowl()
        Ambience.WaterJar -> waterJar()
        Ambience.Chime -> windChime()
        Ambience.Bell -> bellRoom()
        Ambience.Stream -> stream()
        Ambience.Surf -> surf()
        Ambience.Rain -> rain()
        Ambience.Wind -> wind()
        Ambience.Insects -> insects()
        Ambience.Embers -> embers()
        Ambience.Heartbeat -> heartbeat()
        Ambience.None -> 0.0 to 0.0
    }

    /** Rare room-scale bell strikes over a soft wash of low partials. */
    private fun bellRoom(): Pair<Double, Double> {
        if (t >= nextStrike) {
            resonator.strike(0.55 + 0.45 * chance.unit())
            // Bell strikes fall 22 to 48 s apart.
            nextStrike = t + 22.0 + 26.0 * chance.unit()
        }
        val strike = resonator.next(strikeFundamental, sampleRate) * 0.34

        val partials = doubleArrayOf(98.0, 147.0, 196.0)
        val level = doubleArrayOf(0.055, 0.030, 0.018)
        var bed = 0.0
        for (i in partials.indices) {
            val twoPi = 2 * PI
            bedPhase[i] += twoPi * partials[i] / sampleRate
            // One subtraction keeps phase bounded as long as the per-sample step stays under 2π,
            // that is, any partial below the sample rate.
            if (bedPhase[i] > twoPi) {
                bedPhase[i] -= twoPi
            }
            val swell = 0.6 + 0.4 * sin(twoPi * (0.021 + 0.013 * i) * t)
            bed += sin(bedPhase[i]) * swell * level[i]
        }

        // Opposite-signed gain offsets on each side slowly lean the bed left and right.
        val drift = 0.006 * sin(0.10681415022205297 * t)
        return (strike + bed * (1 + drift)) to (strike + bed * (1 - drift))
    }

    /** A slow singing-bowl rim ringing; partials beat in pairs and swell with the bowing pressure. */
    private fun singingBowl(): Pair<Double, Double> {
        val fundamental = 146.8
        val partialRatios = doubleArrayOf(1.0, 2.74, 5.36, 8.91)
        val partialLevels = doubleArrayOf(0.26, 0.115, 0.055, 0.026)
        val partialBeats = doubleArrayOf(0.62, 1.15, 1.9, 3.1)

        val bowing = 0.52 + 0.48 * (0.5 + 0.5 * sin(0.25761059759436306 * t)).pow(1.3)

        var tone = 0.0
        for (i in partialRatios.indices) {
            val twoPi = 2 * PI
            rimPhaseA[i] += twoPi * fundamental * partialRatios[i] / sampleRate
            // Each B partial sits partialBeats Hz above its A twin, so each pair beats at that
            // rate (0.62 Hz for the fundamental). Halving the pair sum keeps its peak at the
            // partial level.
            rimPhaseB[i] += twoPi * (fundamental * partialRatios[i] + partialBeats[i]) / sampleRate
            if (rimPhaseA[i] > twoPi) {
                rimPhaseA[i] -= twoPi
            }
            if (rimPhaseB[i] > twoPi) {
                rimPhaseB[i] -= twoPi
            }
            // Only the upper partials follow the bowing swell (0.52 to 1.0); the fundamental holds
            // steady.
            val weight = if (i == 0) 1.0 else bowing
            tone += (sin(rimPhaseA[i]) + sin(rimPhaseB[i])) * 0.5 * partialLevels[i] * weight
        }

        val cutoff = 2300.0
        // Filter coefficient 2·sin(π·fc/fs). For example, 2300 Hz at 48 kHz gives about 0.300.
        val f = 2 * sin(PI * cutoff / sampleRate)
        val rub = rimBand.process(noiseL.next(), f, 1.2) * 0.026 * bowing

        val drift = 0.055 * sin(0.1445132620651305 * t)
        return (tone + rub) * (1 + drift) to (tone + rub) * (1 - drift)
    }

    /**
     * Water jar: a bright droplet struck at random intervals, over low sloshing of the jar body.
     */
    private fun waterJar(): Pair<Double, Double> {
        if (t >= nextStrike) {
            // Quantise the next strike's pitch to a few fixed steps above the base.
            val intervals = doubleArrayOf(1.0, 1.125, 1.335, 1.5, 1.78, 2.0)
            // The modulo keeps the index inside the table should unit() return exactly 1.0. Struck
            // pitches therefore land between 720 and 1440 Hz.
            val interval = intervals[(chance.unit() * intervals.size).toInt() % intervals.size]
            strikeFundamental = 720.0 * interval
            resonator.strike(0.45 + 0.55 * chance.unit())
            // Drops fall 1.6 to 5.8 s apart.
            nextStrike = t + 1.6 + 4.2 * chance.unit()
        }
        val struck = resonator.next(strikeFundamental, sampleRate) * 0.20

        // The jar body slowly sloshes: two low-passed brown-noise flows, one per channel.
        brownL = (brownL + 0.014 * noiseL.next()) * 0.997
        brownR = (brownR + 0.014 * noiseR.next()) * 0.997
        val alpha = 0.10
        val sloshL = smooth[0].process(brownL * 2.0, alpha) * 0.16
        val sloshR = smooth[1].process(brownR * 2.0, alpha) * 0.16

        return (struck + sloshL) to (struck * 0.94 + sloshR)
    }

    /** Random chimes on a breeze whose level swells in slow gusts; separate air noise per channel. */
    private fun windChime(): Pair<Double, Double> {
        val gust = 0.4 + 0.6 * (0.5 + 0.5 * sin(0.2324778563656447 * t)).pow(2.0)
        if (t >= nextStrike) {
            // Loudness loosely follows the breeze, so chimes ring out most when it blows.
            resonator.strike(0.25 + 0.60 * gust * chance.unit())
            // Each chime picks a pitch between 1480 and 1900 Hz.
            strikeFundamental = 1480.0 + 420.0 * chance.unit()
            // Quiet periods get longer when calm, shorter when gusting.
            nextStrike = t + 0.8 + 7.0 * (1.0 - gust) * chance.unit() + 0.6
        }
        val strike = resonator.next(strikeFundamental, sampleRate) * 0.40

        val f = 2 * sin(PI * 520.0 / sampleRate)
        val bgL = bands[0].process(noiseL.next(), f, 1.3) * 0.17 * gust
        val bgR = bands[3].process(noiseR.next(), f, 1.3) * 0.17 * gust

        return (strike + bgL) to (strike * 0.90 + bgR)
    }

    /**
     * Mountain brook: a babbling murmur over a low hush, with occasional birdsong.
     */
    private fun stream(): Pair<Double, Double> {
        val nL = noiseL.next()
        val nR = noiseR.next()
        // A continuous low hush underneath the babble.
        brownL = (brownL + 0.020 * nL) * 0.996
        brownR = (brownR + 0.020 * nR) * 0.996

        // Babble: broad, slowly swirling bands like water over stones.
        val babbleBands = doubleArrayOf(420.0, 1150.0, 2600.0)
        val babbleLevels = doubleArrayOf(0.30, 0.20, 0.11)
        var babbleL = 0.0
        var babbleR = 0.0
        for (i in babbleBands.indices) {
            val f = 2 * sin(PI * babbleBands[i] / sampleRate)
            // Swirl spans 0.1 to 1.0; adding i offsets each band's phase so they do not swell
            // together.
            val swirl = 0.55 + 0.45 * sin(2 * PI * (0.043 + 0.031 * i) * t + i)
            babbleL += bands[i].process(nL, f, 0.7) * babbleLevels[i] * swirl
            babbleR += bands[i + 3].process(nR, f, 0.7) * babbleLevels[i] * swirl
        }
        val mix = 0.82 + 0.18 * sin(0.1759291886010284 * t)
        val hushL = smooth[0].process(brownL * 2.6, 0.25)
        val hushR = smooth[1].process(brownR * 2.6, 0.25)

        val bird = birdsong()
        return (hushL * 0.34 + babbleL) * mix + bird * 0.55 to
            (hushR * 0.34 + babbleR) * mix + bird * 0.85
    }

    /**
     * Occasional birdsong: phrases of a few short whistled notes in one of three patterns — rising
     * glides, falling glides, and narrow trilled notes.
     */
    private fun birdsong(): Double {
        // A new phrase can begin only after every note of the previous one has been triggered.
        if (birdNotesLeft == 0 && t >= birdNextPhrase) {
            birdKind = (chance.unit() * 3).toInt() % 3
            birdNotesLeft = 2 + (chance.unit() * 3).toInt()
            birdPitch = 2500.0 + 1500.0 * chance.unit()
            birdNextNote = t
        }
        if (birdNotesLeft > 0 && t >= birdNextNote) {
            when (birdKind) {
                0 -> {
                    // Three voices in rotation, so a fourth note takes over the voice of the
                    // first.
                    warbles[warbleTurn].trigger(
                        birdPitch, birdPitch * 1.45, 0.32, 0.10 + 0.05 * chance.unit(), 0.0, 0.0,
                    )
                    birdNextNote = t + 0.22 + 0.20 * chance.unit()
                }

                1 -> {
                    warbles[warbleTurn].trigger(
                        birdPitch * 1.4, birdPitch, 0.28, 0.13 + 0.06 * chance.unit(), 0.0, 0.0,
                    )
                    birdNextNote = t + 0.26 + 0.24 * chance.unit()
                }

                else -> {
                    warbles[warbleTurn].trigger(
                        birdPitch, birdPitch * 1.06, 0.26, 0.16 + 0.08 * chance.unit(), 58.0, 0.045,
                    )
                    birdNextNote = t + 0.20 + 0.16 * chance.unit()
                }
            }
            warbleTurn = (warbleTurn + 1) % warbles.size
            birdNotesLeft--
            if (birdNotesLeft == 0) {
                // The next phrase begins 5 to 18 s after the last note is triggered; the first
                // waits 5 to 13 s.
                birdNextPhrase = t + 5.0 + 13.0 * chance.unit()
            }
        }
        var sum = 0.0
        for (w in warbles) {
            if (w.isSounding) {
                sum += w.next(sampleRate)
            }
        }
        return sum
    }

    /** Sea: noise through swept bands riding two slow swell cycles of different lengths. */
    private fun surf(): Pair<Double, Double> {
        // Two overlapping swell cycles with different periods set level and brightness.
        val swellA = swell(period = 11.3, offset = 0.0)
        val swellB = swell(period = 7.9, offset = 0.37)
        // The weights sum to 1 and each swell lies in [0, 1], so level does too; the wash centre
        // then spans 320 to 1920 Hz.
        val level = 0.58 * swellA + 0.42 * swellB

        // A band-passed wash whose center rises with the swell, so louder swells sound brighter.
        val center = 320.0 + 1600.0 * level
        val f = 2 * sin(PI * center / sampleRate)
        val sprayL = bands[0].process(noiseL.next(), f, 1.5) * 0.34 * level
        val sprayR = bands[3].process(noiseR.next(), f, 1.5) * 0.34 * level

        // Low surge just beneath.
        brownL = (brownL + 0.020 * noiseL.next()) * 0.9975
        brownR = (brownR + 0.020 * noiseR.next()) * 0.9975
        val surgeL = smooth[0].process(brownL * 2.4, 0.12) * 0.30
        val surgeR = smooth[1].process(brownR * 2.4, 0.12) * 0.30

        return (sprayL + surgeL) to (sprayR + surgeR)
    }

    /** Swell envelope in [0, 1]: a quick rise over the first 32% of the cycle, then a long fall. */
    private fun swell(period: Double, offset: Double): Double {
        // With t and offset non-negative, x stays in [0, 1). Both branches give 1 at x = 0.32 and
        // the fall reaches 0 as x nears 1, so the envelope has no jumps.
        val x = (t / period + offset) % 1.0
        return if (x < 0.32) (x / 0.32).pow(1.4) else (1.0 - (x - 0.32) / 0.68).pow(2.2)
    }

    /**
     * Rain: a broadband hiss plus a low pattering body under a slow shower gust, with sparse
     * droplet taps.
     */
    private fun rain(): Pair<Double, Double> {
        val nL = noiseL.next()
        val nR = noiseR.next()

        // Hiss: an independent band per channel gives the two sides different shimmer.
        val shimmerF = 2 * sin(PI * 2800.0 / sampleRate)
        val hissL = bands[0].process(nL, shimmerF, 1.4) * 0.21
        val hissR = bands[3].process(nR, shimmerF, 1.4) * 0.21

        // Body: low brown-noise patter.
        brownL = (brownL + 0.020 * nL) * 0.994
        brownR = (brownR + 0.020 * nR) * 0.994
        val bodyL = smooth[0].process(brownL * 2.2, 0.30) * 0.32
        val bodyR = smooth[1].process(brownR * 2.2, 0.30) * 0.32

        // Slow shower gust so the mix breathes instead of staying metronomically dense.
        val gust = 0.7 + 0.3 * sin(0.11938052083641214 * t) * sin(0.0439822971502571 * t)

        // Sparse droplet taps, slightly louder on the left.
        if (chance.unit() > 0.9994) {
            crackles[crackleTurn].trigger(
                center = 320.0 + 700.0 * chance.unit(),
                q = 1.1,
                level = 0.10 + 0.10 * chance.unit(),
                decay = 0.012 + 0.020 * chance.unit(),
                sampleRate = sampleRate,
            )
            // Six voices used round robin; a seventh event reuses the oldest slot whether or not
            // it has finished.
            crackleTurn = (crackleTurn + 1) % crackles.size
        }
        var taps = 0.0
        for (c in crackles) if (c.isSounding) taps += c.next(nL)

        return ((hissL + bodyL + taps * 0.45) * gust) to ((hissR + bodyR + taps * 0.38) * gust)
    }

    /**
     * Highland wind: band-passed noise around a slowly wandering center frequency, shaped by a slow
     * two-speed gust envelope so it breathes in and out instead of holding a constant howl. Left
     * and right use separate noise sources for stereo width.
     */
    private fun wind(): Pair<Double, Double> {
        val nL = noiseL.next()
        val nR = noiseR.next()

        // Two slow gust components set the overall level.
        val gustA = 0.45 + 0.55 * (0.5 + 0.5 * sin(0.13194689145077132 * t)).pow(1.6)
        val gustB = 0.6 + 0.4 * sin(0.05215043804959057 * t + 1.1)
        val gust = gustA * gustB

        // The band's center rides the gust so the timbre shifts with it: hollow when calm, whistling
        // when it howls.
        val center = 480.0 + 900.0 * gust
        val f = 2 * sin(PI * center / sampleRate)
        val airL = bands[0].process(nL, f, 1.1) * 0.42
        val airR = bands[3].process(nR, f, 1.1) * 0.42

        // Low body under the hiss.
        brownL = (brownL + 0.018 * nL) * 0.997
        brownR = (brownR + 0.018 * nR) * 0.997
        val rumbleL = smooth[0].process(brownL * 2.4, 0.20) * 0.26
        val rumbleR = smooth[1].process(brownR * 2.4, 0.20) * 0.26

        return ((airL + rumbleL) * gust) to ((airR + rumbleR) * gust)
    }

    /**
     * Insect chorus: four species on independent schedules and pans, over a faint distant chorus
     * bed.
     */
    private fun insects(): Pair<Double, Double> {
        var voiceL = 0.0
        var voiceR = 0.0
        for (k in insectKinds.indices) {
            val kind = insectKinds[k]
            // Species start on a stagger of 0.3, 1.0, 1.7 and 2.4 s. A burst restarts whenever the
            // next recurrence arrives, so 0.7 × period must stay at least burst, or bursts get cut
            // short.
            if (t >= insectNext[k]) {
                // Recurrence varies around the species rhythm for non-metronomic timing.
                insectNext[k] = t + kind.period * (0.7 + 0.6 * chance.unit())
                insectUntil[k] = t + kind.burst
            }
            if (t >= insectUntil[k]) {
                continue
            }
            // Progress runs 0 to 1 across the burst and never reaches 1 here, since t is below
            // insectUntil.
            val progress = 1.0 - (insectUntil[k] - t) / kind.burst
            val (envelope, pulse) = pulseEnvelope(progress, kind.pulses)
            // During silent gaps this species' band filter is not run, so its state holds until
            // the next pulse.
            if (envelope > 1e-4) {
                // Each pulse slips a touch flat.
                val slip = 1.0 - kind.descent * pulse
                val center = kind.pitch * slip
                val f = 2 * sin(PI * center / sampleRate)
                // Even species draw left noise, odd ones right.
                val source = if (k % 2 == 0) noiseL.next() else noiseR.next()
                val tone = insectBands[k].process(source, f, kind.resonance)
                // Stridulation: steady, or undulating at the species' tremolo rate.
                val tremolo = if (kind.tremolo == 0.0) 1.0 else 0.55 + 0.45 *
                    sin(2.0 * PI * kind.tremolo * t)
                val gain = tone * envelope * tremolo * kind.level
                // Linear pan: the two channel gains always sum to the species level.
                voiceL += gain * (1.0 - kind.pan)
                voiceR += gain * kind.pan
            }
        }

        // Distant general chorus: a faint high shimmer breathing under everything.
        val chorusF = 2 * sin(PI * 5200.0 / sampleRate)
        val shimmer = chorusBand.process(noiseL.next(), chorusF, 0.9) * 0.045
        val breeze = 0.6 + 0.4 * sin(1.1938052083641213 * t) * sin(0.4398229715025711 * t)
        val bed = shimmer * breeze
        return (voiceL + bed) to (voiceR + bed * 0.9)
    }

    /**
     * Envelope and pulse index for a burst at [progress] in [0, 1]. A single pulse is one sine hump;
     * with several, each pulse is a hump over the first 72% of its slot, then silent.
     */
    private fun pulseEnvelope(progress: Double, pulses: Int): Pair<Double, Int> {
        if (pulses <= 1) {
            return sin(PI * progress) to 0
        }
        val span = 1.0 / pulses
        // The min clamps the last slot against rounding. Example: 4 pulses at progress 0.6 gives
        // span 0.25, step 2, inner 0.4 and shape sin(π·0.4/0.72) ≈ 0.985.
        val step = min((progress / span).toInt(), pulses - 1)
        val inner = (progress - step * span) / span
        val shaped = if (inner < 0.72) sin(PI * inner / 0.72) else 0.0
        return shaped to step
    }

    /**
     * Campfire: a low rumble on a slow flame breath, with small high ticks and rarer, louder and
     * lower pops.
     */
    private fun embers(): Pair<Double, Double> {
        val nL = noiseL.next()
        val nR = noiseR.next()

        // Fire rumble under everything, breathing on a slow flame cycle.
        brownL = (brownL + 0.020 * nL) * 0.9965
        brownR = (brownR + 0.020 * nR) * 0.9965
        val roarL = smooth[0].process(brownL * 2.2, 0.09) * 0.34
        val roarR = smooth[1].process(brownR * 2.2, 0.09) * 0.34
        val breath = 0.75 + 0.25 * sin(0.19477874452256716 * t)

        // Mostly quiet high ticks; now and then a big pop, louder and lower.
        if (chance.unit() > 0.99955) {
            val big = chance.unit() > 0.88
            crackles[crackleTurn].trigger(
                center = if (big) 700.0 + 900.0 * chance.unit() else 1600.0 + 2200.0 * chance.unit(),
                q = if (big) 0.5 else 0.9,
                level = if (big) 0.22 + 0.16 * chance.unit() else 0.06 + 0.08 * chance.unit(),
                decay = if (big) 0.02 + 0.03 * chance.unit() else 0.004 + 0.008 * chance.unit(),
                sampleRate = sampleRate,
            )
            crackleTurn = (crackleTurn + 1) % crackles.size
        }
        var pops = 0.0
        for (c in crackles) if (c.isSounding) pops += c.next(nR)
        // Pops sit at 0.5 per side, swung ±0.35 between channels.
        val spread = 0.35 * sin(0.5654866776461628 * t)

        return (roarL * breath + pops * (0.5 + spread)) to (roarR * breath + pops * (0.5 - spread))
    }

    private val heartPeriod: Double
        get() {
            // Resting steady rhythm with faint breath-phase variation.
            val base = 1.0
            // Period swings between 0.945 and 1.055 s, read once per beat.
            val breathe = kotlin.math.sin(2.0 * kotlin.math.PI * 0.19 * t)
            return base * (1.0 - 0.055 * breathe)
        }

    /** Steady two-stroke heartbeat with faint rhythm variation over a low noise bed. */
    private fun heartbeat(): Pair<Double, Double> {
        if (t >= beatAt) {
            beatPeriod = heartPeriod
            strikeHeart(
                low = 51.0 + 3.0 * chance.unit(),
                band = 165.0,
                level = 0.62,
                decay = 0.115,
                burst = 0.30,
            )
            // With beatPeriod near 1.0 the dub lands about 0.30 s after the first stroke, and it
            // shortens slightly as the period shortens.
            dubAt = t + 0.30 * (0.55 + 0.45 * beatPeriod)
            beatAt = t + beatPeriod
        }
        // A negative dubAt means no second stroke is pending; resetting it to −1 stops the dub
        // from retriggering every sample.
        if (dubAt >= 0 && t >= dubAt) {
            strikeHeart(
                low = 66.0 + 4.0 * chance.unit(),
                band = 215.0,
                level = 0.40,
                decay = 0.075,
                burst = 0.20,
            )
            dubAt = -1.0
        }

        // Lub-dub: a falling low thump of a sub sine plus a brief band-passed noise-burst snap.
        var thump = 0.0
        // Below this level the thump is skipped; strikeHeart resets phase to 0, so the next stroke
        // starts clean.
        if (thumpLevel > 0.0004) {
            val twoPi = 2 * PI
            thumpPhase += twoPi * thumpFrequency / sampleRate
            if (thumpPhase > twoPi) {
                thumpPhase -= twoPi
            }
            thump = sin(thumpPhase) * thumpLevel
            thumpLevel *= thumpDecay
            // This is a per-sample pitch fall: at 48 kHz, 0.1 s multiplies the frequency by about
            // 0.866.
            thumpFrequency *= 0.99997
        }
        // The snap takes its own left-noise draw, separate from nL below.
        val burst = thumpBurst.next(noiseL.next())

        val nL = noiseL.next()
        val nR = noiseR.next()
        brownL = (brownL + 0.020 * nL) * 0.9975
        brownR = (brownR + 0.020 * nR) * 0.9975
        val tideL = smooth[0].process(brownL * 2.0, 0.05)
        val tideR = smooth[1].process(brownR * 2.0, 0.05)
        val breath = 0.7 + 0.3 * sin(1.1938052083641213 * t)

        val heart = thump * 0.72 + burst * 0.55
        val drift = 0.02 * sin(0.08168140899333462 * t)
        return heart * (1 + drift) + tideL * 0.16 * breath to
            heart * (1 - drift) + tideR * 0.16 * breath
    }

    private fun strikeHeart(low: Double, band: Double, level: Double, decay: Double, burst: Double) {
        thumpFrequency = low
        thumpLevel = level
        // Per-sample multiplier, so the level falls to 1/e after decay seconds. For example, 0.115
        // s at 48 kHz gives exp(−1/5520) ≈ 0.99982.
        thumpDecay = kotlin.math.exp(-1.0 / (decay * sampleRate))
        thumpPhase = 0.0
        thumpBurst.trigger(band, 1.5, burst, decay * 0.45, sampleRate)
    }
}
