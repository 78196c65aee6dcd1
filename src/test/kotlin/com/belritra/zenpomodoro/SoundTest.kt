/*
 * Checks sound output by reading back the WAV files the audio line writes: openAudio's
 * float-to-16-bit conversion with gain and clipping, and the ambience player's stereo output. Each
 * test points the zen.sound.wav property at a file in the temporary folder before any audio opens.
 * done() clears the property afterwards, so later tests are offered no mixer. samples() reads the
 * PCM back using the fixed 44-byte header layout.
 */
package com.belritra.zenpomodoro

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Sound through the sound card stand-in of stubs/sound, which writes what it plays to a WAV file. */
class SoundTest {
    @TempDir lateinit var dir: File

    @AfterEach fun done() { System.clearProperty("zen.sound.wav") }

    /**
     * The property must be set before a line opens, because the line reads it at open time to
     * choose its file.
     */
    private fun wav(name: String) = File(dir, name).also { System.setProperty("zen.sound.wav", it.path) }

    private fun samples(file: File): ShortArray {
        val b = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // Offset 40 holds the data chunk's byte count. Dividing it by 2 gives the number of 16-bit
        // samples, which start at offset 44.
        val data = b.getInt(40)
        return ShortArray(data / 2) { b.getShort(44 + 2 * it) }
    }

    @Test fun openAudioPacksLittleEndianPcmWithGainAndClipping() {
        val file = wav("chunk.wav")
        val out = assertNotNull(openAudio(44100, 1, 0.5f))
        out.write(floatArrayOf(0f, 1f, -1f, 3f, -3f))
        out.setVolume(1f)
        out.write(floatArrayOf(0.5f, 2f))
        out.close()
        // Samples are scaled by 32767 and truncated. At gain 0.5, 1f gives 16383.5, then 16383.
        // For 3f, 1.5 is clipped to 32767, and -3f clips to -32767, not -32768. setVolume affects
        // only the samples written after it.
        assertEquals(listOf<Short>(0, 16383, -16383, 32767, -32767, 16383, 32767), samples(file).toList())
        // Offset 24 holds the sample rate field.
        assertEquals(44100, ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN).getInt(24))
    }

    @Test fun theAmbiencePlaysInStereoUntilStopped() {
        wav("ambience.wav")
        AmbiencePlayer.start(Ambience.entries.first { it != Ambience.None }, 1f)
        assertTrue(AmbiencePlayer.isPlaying)
        // The pause lets the player write some audio before it stops, so the file holds non-zero
        // samples.
        Thread.sleep(300)
        AmbiencePlayer.stop()
        // A second line in one run writes <name>-N.wav.
        val written = dir.listFiles()!!.single { it.name.startsWith("ambience") }
        val header = ByteBuffer.wrap(written.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // Offset 22 holds the channel count; 2 means stereo.
        assertEquals(2, header.getShort(22).toInt())
        assertTrue(samples(written).any { it.toInt() != 0 })
    }
}
