/*
 * Device stand-in for the sound card's stereo line input, which this machine does not have: a
 * sound card, served to javax.sound.sampled by its Provider, whose input lines play the WAV file
 * named by the system property linein.wav (converted to the line's format, paced at its frame
 * rate, starting over at its end), or silence when none is named.
 */
package standin;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Serves both as the card (a Mixer) and as each of its input lines: the card hands out a new
 * LineIn for every line asked of it.
 */
public class LineIn implements Mixer, TargetDataLine {

    static final AudioFormat FORMAT = new AudioFormat(44100, 16, 2, true, false);
    static final DataLine.Info LINE_INFO = new DataLine.Info(TargetDataLine.class, FORMAT);
    static final Mixer.Info MIXER_INFO = new Mixer.Info("Line-in stand-in", "stand-in", "plays a WAV file as the line input", "1.0") { };

    byte[] sound = new byte[0];
    long position;
    long startNanos;
    int bufferSize;
    boolean open;
    boolean running;

    /**
     * Serves the card to javax.sound.sampled, named in META-INF/services.
     */
    public static class Provider extends MixerProvider {

        public Mixer.Info[] getMixerInfo() {
            return new Mixer.Info[] { MIXER_INFO };
        }

        public Mixer getMixer(Mixer.Info info) {
            if (info != MIXER_INFO) throw new IllegalArgumentException("not this provider's mixer: " + info);
            return new LineIn();
        }
    }

    // The card.

    public Mixer.Info getMixerInfo() {
        return MIXER_INFO;
    }

    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[] { LINE_INFO };
    }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0];
    }

    public boolean isLineSupported(Line.Info info) {
        return info.matches(LINE_INFO);
    }

    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (!isLineSupported(info)) throw new IllegalArgumentException("not supported: " + info);
        return new LineIn();
    }

    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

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
        throw new IllegalArgumentException("no synchronization");
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    // The input line.

    public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        if (!format.matches(FORMAT)) throw new LineUnavailableException("only " + FORMAT);
        this.bufferSize = bufferSize;
        String wav = System.getProperty("linein.wav", "");
        sound = wav.isEmpty() ? new byte[0] : load(wav);
        System.out.println("Line-in stand-in: " + (sound.length > 0 ? "playing " + wav : "silence"));
        startNanos = System.nanoTime();
        position = 0;
        open = true;
    }

    public void open(AudioFormat format) throws LineUnavailableException {
        open(format, 4 * 1024 * FORMAT.getFrameSize());
    }

    public void open() throws LineUnavailableException {
        open(FORMAT);
    }

    static byte[] load(String wav) {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(wav))) {
            return AudioSystem.getAudioInputStream(FORMAT, in).readAllBytes();
        } catch (Exception e) {
            System.out.println("Line-in stand-in: cannot play " + wav + ": " + e);
            return new byte[0];
        }
    }

    /**
     * Fills whole frames of the sound, from where the last read ended, and returns once a real
     * input would have delivered them.
     */
    public int read(byte[] b, int off, int len) {
        len -= len % FORMAT.getFrameSize();
        for (int i = 0; i < len; i++) {
            b[off + i] = sound.length == 0 ? 0 : sound[(int) ((position + i) % sound.length)];
        }
        position += len;
        long due = startNanos + (long) (getLongFramePosition() * 1e9 / FORMAT.getFrameRate());
        long wait = due - System.nanoTime();
        try {
            if (wait > 0) Thread.sleep(wait / 1000000, (int) (wait % 1000000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return len;
    }

    public void close() {
        if (open) System.out.println("Line-in stand-in: closed");
        open = false;
        running = false;
    }

    public boolean isOpen() {
        return open;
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

    public void drain() {
    }

    public void flush() {
    }

    public AudioFormat getFormat() {
        return FORMAT;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int available() {
        return 0;
    }

    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    public long getLongFramePosition() {
        return position / FORMAT.getFrameSize();
    }

    public long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1e6 / FORMAT.getFrameRate());
    }

    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    // Shared by the card and its lines.

    public Line.Info getLineInfo() {
        return LINE_INFO;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("no controls");
    }

    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
}
