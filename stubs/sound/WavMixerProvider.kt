/*
 * Stand-in for a sound card, for machines that have none (Java Sound then offers no
 * SourceDataLine and the program stays silent). It is never part of the program's build: the
 * README's stand-in run and the tests put it on the class path. While the system property
 * zen.sound.wav names a file, its one mixer hands out 16-bit PCM SourceDataLines that write what
 * they are given to that WAV file, at the pace a real line plays it; a second line opened in the
 * same run writes to <name>-2.wav, and so on. Without the property it offers no mixer.
 */
package standin

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicInteger
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.LineListener
import javax.sound.sampled.LineUnavailableException
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.spi.MixerProvider

class WavMixerProvider : MixerProvider() {
    override fun getMixerInfo(): Array<Mixer.Info> =
        if (System.getProperty("zen.sound.wav") == null) emptyArray() else arrayOf(INFO)

    override fun getMixer(info: Mixer.Info?): Mixer =
        if (info == INFO) WavMixer() else throw IllegalArgumentException("unknown mixer")

    private companion object {
        val INFO = object : Mixer.Info("WAV file", "stand-in", "Writes what it plays to a WAV file", "1") {}
        val opened = AtomicInteger()
        const val ANY = AudioSystem.NOT_SPECIFIED
    }

    private class WavMixer : Mixer {
        val lineInfo = DataLine.Info(SourceDataLine::class.java,
            AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY.toFloat(), 16, ANY, ANY, ANY.toFloat(), false))

        override fun getMixerInfo() = INFO
        override fun getSourceLineInfo(): Array<Line.Info> = arrayOf(lineInfo)
        override fun getTargetLineInfo(): Array<Line.Info> = emptyArray()
        override fun getSourceLineInfo(info: Line.Info): Array<Line.Info> =
            if (isLineSupported(info)) sourceLineInfo else emptyArray()
        override fun getTargetLineInfo(info: Line.Info): Array<Line.Info> = emptyArray()
        override fun isLineSupported(info: Line.Info) = info.matches(lineInfo)
        override fun getLine(info: Line.Info): Line =
            if (isLineSupported(info)) WavLine(lineInfo) else throw IllegalArgumentException("only 16-bit PCM source lines")
        override fun getMaxLines(info: Line.Info) = ANY
        override fun getSourceLines(): Array<Line> = emptyArray()
        override fun getTargetLines(): Array<Line> = emptyArray()
        override fun synchronize(lines: Array<Line>, maintainSync: Boolean) = throw IllegalArgumentException()
        override fun unsynchronize(lines: Array<Line>) {}
        override fun isSynchronizationSupported(lines: Array<Line>, maintainSync: Boolean) = false
        override fun getLineInfo() = Line.Info(Mixer::class.java)
        override fun open() {}
        override fun close() {}
        override fun isOpen() = true
        override fun getControls(): Array<Control> = emptyArray()
        override fun isControlSupported(control: Control.Type) = false
        override fun getControl(control: Control.Type): Control = throw IllegalArgumentException("no controls")
        override fun addLineListener(listener: LineListener) {}
        override fun removeLineListener(listener: LineListener) {}
    }

    /** Writes a 44-byte WAV header, then the PCM as it comes; the sizes are filled in on close. */
    private class WavLine(private val info: Line.Info) : SourceDataLine {
        private lateinit var format: AudioFormat
        private var out: RandomAccessFile? = null
        private var size = 0
        private var frames = 0L
        private var startedAt = 0L
        private var running = false

        override fun open(format: AudioFormat, bufferSize: Int) {
            val name = System.getProperty("zen.sound.wav") ?: throw LineUnavailableException("zen.sound.wav is not set")
            val n = opened.incrementAndGet()
            val file = File(if (n == 1) name else name.removeSuffix(".wav") + "-$n.wav")
            this.format = format
            size = bufferSize
            out = RandomAccessFile(file, "rw").apply { setLength(0); write(ByteArray(44)) }
            startedAt = System.currentTimeMillis()
            // A run that is ended while the line plays still leaves a readable file.
            Runtime.getRuntime().addShutdownHook(Thread { close() })
            System.err.println("WAV stand-in: writing $file")
        }
        override fun open(format: AudioFormat) = open(format, (format.sampleRate * format.frameSize / 2).toInt())
        override fun open() = open(AudioFormat(44100f, 16, 1, true, false))

        /** Blocks, as a real line does, while more than its buffer is waiting to be played. */
        override fun write(b: ByteArray, off: Int, len: Int): Int {
            synchronized(this) {
                val file = out ?: return 0
                file.write(b, off, len)
                frames += len / format.frameSize
            }
            val bufferMillis = size * 1000L / (format.sampleRate * format.frameSize).toLong()
            val ahead = frames * 1000L / format.sampleRate.toLong() - (System.currentTimeMillis() - startedAt) - bufferMillis
            if (ahead > 0) Thread.sleep(ahead)
            return len
        }

        @Synchronized override fun close() {
            val file = out ?: return
            val data = frames * format.frameSize
            fun int(v: Long) = file.writeInt(Integer.reverseBytes(v.toInt()))
            fun short(v: Int) = file.writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
            file.seek(0)
            file.writeBytes("RIFF"); int(36 + data); file.writeBytes("WAVEfmt "); int(16)
            short(1); short(format.channels); int(format.sampleRate.toLong())
            int(format.sampleRate.toLong() * format.frameSize); short(format.frameSize); short(16)
            file.writeBytes("data"); int(data)
            file.close()
            out = null
        }

        override fun drain() {}
        override fun flush() {}
        override fun start() { running = true }
        override fun stop() { running = false }
        override fun isRunning() = running
        override fun isActive() = running
        override fun getFormat() = format
        override fun getBufferSize() = size
        override fun available() = size
        override fun getFramePosition() = frames.toInt()
        override fun getLongFramePosition() = frames
        override fun getMicrosecondPosition() = (frames * 1_000_000L / format.sampleRate).toLong()
        override fun getLevel() = ANY.toFloat()
        override fun getLineInfo() = info
        override fun isOpen() = out != null
        override fun getControls(): Array<Control> = emptyArray()
        override fun isControlSupported(control: Control.Type) = false
        override fun getControl(control: Control.Type): Control = throw IllegalArgumentException("no controls")
        override fun addLineListener(listener: LineListener) {}
        override fun removeLineListener(listener: LineListener) {}
    }
}
