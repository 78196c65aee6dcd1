/*
 * Stand-in for a sound card, for machines that have none (Java Sound then offers no
 * SourceDataLine and the program stays silent). It is not part of the program's build: the
 * README's stand-in run compiles it and puts it on the class path. Its one mixer hands out
 * SourceDataLines that write the PCM they are given to a WAV file named by the system property
 * zen.sound.wav (default zen-sound.wav); a second line opened in the same run writes to
 * <name>-2.wav, and so on.
 */
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicInteger;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class WavMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("WAV file", "stand-in", "Writes what it plays to a WAV file", "1") {};
    static final AtomicInteger opened = new AtomicInteger();

    @Override public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] { INFO }; }

    @Override public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) throw new IllegalArgumentException("unknown mixer");
        return new WavMixer();
    }

    static class WavMixer implements Mixer {
        final Line.Info lineInfo = new DataLine.Info(SourceDataLine.class,
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false));

        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] { lineInfo }; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return lineInfo.matches(info); }
        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("only 16-bit PCM source lines");
            return new WavLine(lineInfo);
        }
        public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() { }
        public void close() { }
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }

    /** Writes a 44-byte WAV header, then the PCM as it comes; the sizes are filled in on close. */
    static class WavLine implements SourceDataLine {
        final Line.Info info;
        AudioFormat format;
        RandomAccessFile out;
        int bufferSize;
        long frames;
        boolean running;

        WavLine(Line.Info info) { this.info = info; }

        static File nextFile() {
            String name = System.getProperty("zen.sound.wav", "zen-sound.wav");
            int n = opened.incrementAndGet();
            return new File(n == 1 ? name : name.replaceFirst("(\\.wav)?$", "-" + n + ".wav"));
        }

        public void open(AudioFormat format, int bufferSize) throws javax.sound.sampled.LineUnavailableException {
            try {
                this.format = format;
                this.bufferSize = bufferSize;
                File file = nextFile();
                out = new RandomAccessFile(file, "rw");
                out.setLength(0);
                out.write(new byte[44]);
                System.err.println("WAV stand-in: writing " + file);
            } catch (IOException e) {
                throw new javax.sound.sampled.LineUnavailableException(e.toString());
            }
        }
        public void open(AudioFormat format) throws javax.sound.sampled.LineUnavailableException {
            open(format, (int) format.getSampleRate() * format.getFrameSize() / 2);
        }
        public void open() throws javax.sound.sampled.LineUnavailableException {
            open(new AudioFormat(44100f, 16, 1, true, false));
        }

        public synchronized int write(byte[] b, int off, int len) {
            try {
                out.write(b, off, len);
                frames += len / format.getFrameSize();
                return len;
            } catch (IOException e) {
                return 0;
            }
        }

        public synchronized void close() {
            if (out == null) return;
            try {
                long data = frames * format.getFrameSize();
                out.seek(0);
                out.writeBytes("RIFF"); out.writeInt(Integer.reverseBytes((int) (36 + data)));
                out.writeBytes("WAVEfmt "); out.writeInt(Integer.reverseBytes(16));
                out.writeShort(Short.reverseBytes((short) 1));
                out.writeShort(Short.reverseBytes((short) format.getChannels()));
                out.writeInt(Integer.reverseBytes((int) format.getSampleRate()));
                out.writeInt(Integer.reverseBytes((int) format.getSampleRate() * format.getFrameSize()));
                out.writeShort(Short.reverseBytes((short) format.getFrameSize()));
                out.writeShort(Short.reverseBytes((short) 16));
                out.writeBytes("data"); out.writeInt(Integer.reverseBytes((int) data));
                out.close();
            } catch (IOException e) {
                System.err.println("WAV stand-in: " + e);
            }
            out = null;
        }

        public void drain() { }
        public void flush() { }
        public void start() { running = true; }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferSize; }
        public int available() { return bufferSize; }
        public int getFramePosition() { return (int) frames; }
        public long getLongFramePosition() { return frames; }
        public long getMicrosecondPosition() { return (long) (frames * 1_000_000L / format.getSampleRate()); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        public Line.Info getLineInfo() { return info; }
        public boolean isOpen() { return out != null; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }
}
