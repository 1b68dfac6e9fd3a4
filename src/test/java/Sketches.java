/*
 * Starts at most one kick-fed and one silent BeatDetection per JVM and hands the same instance to
 * every test that asks. It also sends mouse and key events to the sketch's main window or to its
 * Settings applet. The linein.wav system property picks the input, a WAV path or an empty string
 * for silence, and it is set just before the sketch is created. waitUntil lets tests poll state
 * that the sketch's own thread changes, with a 30-second limit.
 */
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import controlP5.Peek;
import processing.core.PApplet;

/**
 * Starts BeatDetection as its main does, with the line-input stand-in playing a steady kick or
 * silence, and operates its windows with the pointer and keys.
 */
class Sketches {

    static BeatDetection kick, silent;

    /**
     * The methods are synchronized, so tests running at once still create only one sketch of each
     * kind.
     */
    static synchronized BeatDetection kick() throws Exception {
        if (kick == null) kick = start(kickWav());
        return kick;
    }

    static synchronized BeatDetection silent() {
        if (silent == null) silent = start("");
        return silent;
    }

    static BeatDetection start(String wav) {
        // The property must be set before the sketch starts, because the sketch's input reads it
        // then.
        System.setProperty("linein.wav", wav);
        BeatDetection sketch = new BeatDetection();
        PApplet.runSketch(new String[] { "--bgcolor=#F0F0F0", "BeatDetection" }, sketch);
        // More than five frames means setup has run and the windows are drawing.
        waitUntil("the sketch draws", () -> sketch.frameCount > 5);
        return sketch;
    }

    /**
     * A two-second mono WAV with a 55 Hz kick, fading in a quarter second, every half second.
     */
    static String kickWav() throws Exception {
        byte[] pcm = new byte[2 * 88200];
        for (int i = 0; i < 88200; i++) {
            // i % 22050 restarts the time every half second, so 2 s of 44100 Hz samples hold four
            // kicks.
            double t = (i % 22050) / 44100.0;
            // The 55 Hz sine starts at amplitude 30000 and decays by exp(-12 t). By t = 0.25,
            // exp(-3) has cut it to about 1500, and the rest of each half second is silent.
            int sample = t < 0.25 ? (int) (30000 * Math.sin(2 * Math.PI * 55 * t) * Math.exp(-12 * t)) : 0;
            // The low byte is written first, matching the little-endian signed 16-bit format
            // declared below.
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        File file = File.createTempFile("kick", ".wav");
        file.deleteOnExit();
        AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, 88200), AudioFileFormat.Type.WAVE, file);
        return file.getPath();
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // The wait fails the test once 30 s have passed without the condition turning true;
            // until then it polls every 20 ms.
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt becomes an unchecked exception, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    static Component settings(BeatDetection sketch) {
        return Peek.applet(sketch.controlWindow);
    }

    static void click(Component window, int x, int y) {
        long now = System.currentTimeMillis();
        // Press and release are sent at the same point, synchronously and with button 1, so the
        // window handles them as one click.
        window.dispatchEvent(new MouseEvent(window, MouseEvent.MOUSE_PRESSED, now, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
        window.dispatchEvent(new MouseEvent(window, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /**
     * Clicks the text field at y in the Settings window and types the text, then Enter.
     */
    static void type(BeatDetection sketch, int y, String text) {
        Component window = settings(sketch);
        click(window, 50, y);
        for (char key : (text + "\n").toCharArray()) {
            // Only KEY_PRESSED events are sent, with Enter for the closing newline and the
            // character itself for the rest, because the control window acts only on presses.
            int code = key == '\n' ? KeyEvent.VK_ENTER : KeyEvent.VK_UNDEFINED;
            window.dispatchEvent(new KeyEvent(window, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, key));
        }
    }
}
