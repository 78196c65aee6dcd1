/*
 * Desktop JVM glue with three jobs: logging to stderr, opening a javax.sound output line wrapped
 * as an AudioOut, and Compose drag-and-drop helpers that carry a plain string id. openAudio
 * returns null when no line can be opened. Its write turns floats into 16-bit little-endian
 * samples scaled by a gain that setVolume can change. dragPayload and draggedText work as a pair:
 * one wraps the id in a StringSelection, and the other reads it back through the string flavor.
 */
package com.belritra.zenpomodoro

import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTransferAction
import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.draganddrop.DragAndDropTransferable

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.dnd.DropTargetDragEvent
import java.awt.dnd.DropTargetDropEvent

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine

internal fun zenLog(message: String) {
    System.err.println("Zen: $message")
}

internal fun openAudio(sampleRate: Int, channels: Int, volume: Float): AudioOut? {
    val format = AudioFormat(sampleRate.toFloat(), 16, channels, true, false)
    val line = runCatching {
        val open = AudioSystem.getLine(DataLine.Info(SourceDataLine::class.java, format)) as SourceDataLine
        // The buffer size is in bytes, so 44100 Hz mono gives 44100 bytes, which is about half a
        // second of 16-bit audio.
        open.open(format, sampleRate * channels)
        open.start()
        open
    }.getOrNull() ?: return null
    var gain = volume
    return object : AudioOut {
        override fun write(chunk: FloatArray) {
            val bytes = ByteArray(chunk.size * 2)
            for (i in chunk.indices) {
                // Gain is applied before clamping, so a gain above 1 clips loud samples instead of
                // letting them wrap around; for example 0.5 becomes 16383 on the next line.
                val s = (chunk[i] * gain).coerceIn(-1f, 1f)
                val v = (s * Short.MAX_VALUE).toInt()
                // little-endian 16-bit PCM: low byte first
                bytes[2 * i] = (v and 0xFF).toByte()
                // The arithmetic shift keeps two's complement, so v = -1 is written as the bytes
                // 0xFF, 0xFF.
                bytes[2 * i + 1] = ((v shr 8) and 0xFF).toByte()
            }
            // A failed write is swallowed, so playback simply stops making sound without raising
            // an error.
            runCatching { line.write(bytes, 0, bytes.size) }
        }
        override fun setVolume(volume: Float) { gain = volume }
        override fun close() {
            // The line drains first so queued samples finish playing before stop and close cut it
            // off.
            runCatching { line.drain() }
            runCatching { line.stop() }
            runCatching { line.close() }
        }
    }
}

internal fun dragPayload(id: String): DragAndDropTransferData =
    DragAndDropTransferData(
        transferable = DragAndDropTransferable(StringSelection(id)),
        supportedActions = listOf(DragAndDropTransferAction.Move),
    )

/**
 * Returns null when the native event is neither an AWT drop nor a drag event, when it carries no
 * string, or when reading the data throws.
 */
internal fun DragAndDropEvent.draggedText(): String? = runCatching {
    val transferable: Transferable? = when (val e = nativeEvent) {
        is DropTargetDropEvent -> e.transferable
        is DropTargetDragEvent -> e.transferable
        else -> null
    }
    transferable?.getTransferData(DataFlavor.stringFlavor) as? String
}.getOrNull()
