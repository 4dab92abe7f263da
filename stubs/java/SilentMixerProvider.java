/*
 * A Java Sound mixer with one output line that accepts samples and discards them, so audio
 * playback can run without a sound device.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the sound device of a machine that has none (a server, a container, CI): a Java
 * Sound mixer with one output line that takes samples at the pace of their format and discards
 * them. With it MicroEmulator's media players open and play the game's silent MIDI files instead
 * of reporting a missing line. It is not part of the game and is only on the classpath the
 * emulator runs with here.
 */
public class SilentMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent", "stand-in", "A mixer that plays nothing", "1") {
    };
    static final Line.Info OUTPUT = new Line.Info(SourceDataLine.class);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO)
            throw new IllegalArgumentException("not this provider's mixer");
        return new SilentMixer();
    }

    /** What Mixer and its lines share: open state, and no controls or listeners kept. */
    static class SilentLine implements Line {
        boolean open;

        public Line.Info getLineInfo() {
            return OUTPUT;
        }

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type type) {
            return false;
        }

        public Control getControl(Control.Type type) {
            throw new IllegalArgumentException("no controls");
        }

        /**
         * Listeners are dropped, so no open, close, start or stop events reach them, unlike Java
         * Sound lines, which send a LineEvent to each registered listener.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    static class SilentMixer extends SilentLine implements Mixer {
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] { OUTPUT };
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return OUTPUT.matches(info);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info))
                throw new IllegalArgumentException("only an output line");
            return new Output();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * Returns no lines even while one is open, unlike a Java Sound mixer, which lists its open
         * source lines.
         */
        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /** Takes samples as fast as they would play, counts them and lets them go. */
    static class Output extends SilentLine implements SourceDataLine {
        AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        int bufferSize = 4096;
        long frames;
        boolean running;

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            if (bufferSize > 0)
                this.bufferSize = bufferSize;
            open = true;
        }

        public void open(AudioFormat format) {
            open(format, 0);
        }

        public int write(byte[] data, int offset, int length) {
            int frameSize = Math.max(1, format.getFrameSize());
            frames += length / frameSize;
            try {
                Thread.sleep((long) (1000L * length / frameSize / Math.max(1f, format.getFrameRate())));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return length;
        }

        /**
         * Returns at once; a Java Sound line blocks here until its buffered data has played, while
         * this line's write already waits for each chunk's playing time.
         */
        public void drain() {
        }

        public void flush() {
        }

        public void start() {
            running = true;
        }

        public void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        /**
         * Always reports the whole buffer as free, where a Java Sound line reports only the space
         * not yet filled.
         */
        public int available() {
            return bufferSize;
        }

        public int getFramePosition() {
            return (int) frames;
        }

        public long getLongFramePosition() {
            return frames;
        }

        public long getMicrosecondPosition() {
            return (long) (frames * 1000000L / Math.max(1f, format.getFrameRate()));
        }

        public float getLevel() {
            return 0;
        }
    }
}
