// Stand-in for a sound output device (this machine has none); plain replacement so the program's audio output runs.
// Offers one mixer whose SourceDataLine consumes 16-bit PCM at the line's real rate and discards it.
package sound;

import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StandInMixerProvider extends MixerProvider {
    static final Mixer.Info MIXER_INFO = new Mixer.Info("Stand-in sound device", "stand-in",
            "Plain stand-in output device that discards audio at the real rate", "1.0") { };
    private static final StandInMixer MIXER = new StandInMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { MIXER_INFO };
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(MIXER_INFO)) return MIXER;
        throw new IllegalArgumentException("mixer not supported: " + info);
    }

    static boolean isFormatSupported(AudioFormat f) {
        return AudioFormat.Encoding.PCM_SIGNED.equals(f.getEncoding())
                && f.getSampleSizeInBits() == 16
                && (f.getChannels() == 1 || f.getChannels() == 2)
                && (f.getFrameSize() == AudioSystem.NOT_SPECIFIED || f.getFrameSize() == 2 * f.getChannels());
    }

    static DataLine.Info sourceLineInfo() {
        float any = AudioSystem.NOT_SPECIFIED;
        AudioFormat[] formats = new AudioFormat[4];
        int i = 0;
        for (int ch = 1; ch <= 2; ch++) {
            for (boolean big : new boolean[] { false, true }) {
                formats[i++] = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, any, 16, ch, 2 * ch, any, big);
            }
        }
        return new DataLine.Info(SourceDataLine.class, formats, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    }

    /** The one stand-in mixer: any number of source lines, no target lines. */
    static class StandInMixer implements Mixer {
        private boolean open;

        public Mixer.Info getMixerInfo() { return MIXER_INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] { sourceLineInfo() }; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }

        public boolean isLineSupported(Line.Info info) {
            if (info == null || !info.getLineClass().isAssignableFrom(SourceDataLine.class)) return false;
            if (!(info instanceof DataLine.Info)) return true;
            AudioFormat[] formats = ((DataLine.Info) info).getFormats();
            if (formats.length == 0) return true;
            for (AudioFormat f : formats) {
                if (isFormatSupported(f)) return true;
            }
            return false;
        }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) throw new IllegalArgumentException("line not supported: " + info);
            AudioFormat wanted = null;
            if (info instanceof DataLine.Info) {
                for (AudioFormat f : ((DataLine.Info) info).getFormats()) {
                    if (isFormatSupported(f) && f.getSampleRate() != AudioSystem.NOT_SPECIFIED) { wanted = f; break; }
                }
            }
            return new StandInLine(wanted);
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * Always empty, even while lines from getLine are open, unlike a javax.sound Mixer, whose
         * getSourceLines returns the source lines it currently has open.
         */
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("synchronization not supported");
        }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() { open = true; }
        public void close() { open = false; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type type) { return false; }
        public Control getControl(Control.Type type) {
            throw new IllegalArgumentException("control not supported: " + type);
        }
        /**
         * Mixer listeners are ignored here, so opening or closing this mixer sends no LineEvent,
         * unlike the Line contract, under which registered listeners get OPEN and CLOSE events.
         */
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }

    /** Source line that takes bytes into a buffer and drains them at frameRate x frameSize bytes per second. */
    static class StandInLine implements SourceDataLine {
        private AudioFormat format;
        private int bufferSize;
        private boolean open, running;
        private long writtenFrames;   // frames ever accepted since open
        private double playedFrames;  // frames consumed since open
        private long lastNanos;
        private int interrupts;       // bumped by stop/flush/close/drain so a blocked write returns
        private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN,
                -80f, 6f, 0.01f, AudioSystem.NOT_SPECIFIED, 0f, "dB") { };
        private final BooleanControl mute = new BooleanControl(BooleanControl.Type.MUTE, false) { };

        StandInLine(AudioFormat wanted) {
            this.format = wanted != null ? wanted : new AudioFormat(44100f, 16, 2, true, false);
            this.bufferSize = defaultBufferSize(format);
        }

        private static int defaultBufferSize(AudioFormat f) {
            return Math.max(f.getFrameSize(), Math.round(f.getFrameRate()) * f.getFrameSize());
        }

        /** Advances the played position by the wall time since the last update. */
        private void update() {
            long now = System.nanoTime();
            if (running) {
                playedFrames = Math.min(writtenFrames,
                        playedFrames + (now - lastNanos) * (double) format.getFrameRate() / 1e9);
            }
            lastNanos = now;
        }

        private int bufferedBytes() {
            return (int) (writtenFrames - (long) Math.floor(playedFrames)) * format.getFrameSize();
        }

        public void open() throws LineUnavailableException { open(format); }

        public void open(AudioFormat f) throws LineUnavailableException {
            open(f, defaultBufferSize(f));
        }

        public synchronized void open(AudioFormat f, int size) throws LineUnavailableException {
            if (!isFormatSupported(f) || f.getSampleRate() <= 0 || f.getFrameRate() <= 0) {
                throw new IllegalArgumentException("format not supported: " + f);
            }
            if (open) return;
            format = f;
            int frame = f.getFrameSize();
            bufferSize = Math.max(frame, size - size % frame);
            writtenFrames = 0;
            playedFrames = 0;
            running = false;
            lastNanos = System.nanoTime();
            open = true;
        }

        public synchronized void close() {
            open = false;
            running = false;
            interrupts++;
            notifyAll();
        }

        public synchronized boolean isOpen() { return open; }

        public synchronized void start() {
            if (!open) return;
            update();
            running = true;
            notifyAll();
        }

        public synchronized void stop() {
            update();
            running = false;
            interrupts++;
            notifyAll();
        }

        public synchronized void flush() {
            update();
            writtenFrames = (long) Math.floor(playedFrames);
            playedFrames = writtenFrames;
            interrupts++;
            notifyAll();
        }

        public synchronized void drain() {
            int token = interrupts;
            try {
                while (open && token == interrupts) {
                    update();
                    int buffered = bufferedBytes();
                    if (buffered == 0) return;
                    if (running) wait(millisFor(buffered));
                    else wait();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private long millisFor(int bytes) {
            return Math.max(1L, (long) Math.ceil(bytes * 1000.0 / (format.getFrameRate() * format.getFrameSize())));
        }

        public synchronized boolean isRunning() { return open && running; }

        public synchronized boolean isActive() {
            update();
            return open && running && bufferedBytes() > 0;
        }

        public synchronized AudioFormat getFormat() { return format; }
        public synchronized int getBufferSize() { return bufferSize; }

        public synchronized int available() {
            if (!open) return 0;
            update();
            return bufferSize - bufferedBytes();
        }

        public synchronized int write(byte[] b, int off, int len) {
            int frame = format.getFrameSize();
            if (len % frame != 0) throw new IllegalArgumentException("length is not a whole number of frames: " + len);
            if (off < 0 || len < 0 || off + len > b.length) throw new ArrayIndexOutOfBoundsException();
            int done = 0;
            int token = interrupts;
            try {
                while (open && done < len && token == interrupts) {
                    update();
                    int free = bufferSize - bufferedBytes();
                    int take = Math.min(free, len - done);
                    if (take > 0) {
                        writtenFrames += take / frame;
                        done += take;
                    } else if (!running) {
                        break; // full and not playing: would never drain
                    } else {
                        wait(millisFor(Math.min(len - done, Math.max(frame, bufferSize / 8))));
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return done;
        }

        public synchronized int getFramePosition() { return (int) getLongFramePosition(); }

        public synchronized long getLongFramePosition() {
            update();
            return (long) Math.floor(playedFrames);
        }

        public synchronized long getMicrosecondPosition() {
            return (long) (getLongFramePosition() * 1_000_000.0 / format.getFrameRate());
        }

        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }

        public Line.Info getLineInfo() {
            return new DataLine.Info(SourceDataLine.class, format, bufferSize);
        }

        /**
         * The gain and mute values are stored but never applied, since the samples are discarded
         * rather than played.
         */
        public Control[] getControls() { return new Control[] { gain, mute }; }

        public boolean isControlSupported(Control.Type type) {
            return FloatControl.Type.MASTER_GAIN.equals(type) || BooleanControl.Type.MUTE.equals(type);
        }

        public Control getControl(Control.Type type) {
            if (FloatControl.Type.MASTER_GAIN.equals(type)) return gain;
            if (BooleanControl.Type.MUTE.equals(type)) return mute;
            throw new IllegalArgumentException("control not supported: " + type);
        }

        /**
         * Listeners are dropped, so open, close, start and stop send no LineEvent. A javax.sound
         * line, by contrast, delivers OPEN, CLOSE, START and STOP events to its registered
         * listeners.
         */
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }
}
