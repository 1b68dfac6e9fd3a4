/*
 * Drives the running BeatDetection program through its windows and checks the outcome of each of
 * its jobs. These jobs are listing MIDI outputs, firing beats on a kick but not on silence,
 * sending each beat as a MIDI note and as an OSC message, switching views by tab, tuning fields
 * from controls, and quitting when the main window closes. Most tests share the cached kick or
 * silent sketch from Sketches, so they see state that earlier tests left behind. Clicks and key
 * presses go in on the test thread, while the sketch changes its fields on its own thread. The
 * tests therefore poll with waitUntil rather than asserting straight away. The quit test instead
 * starts a new JVM that runs this class's main.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

import org.junit.Test;

import com.illposed.osc.OSCBadDataEvent;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPacketEvent;
import com.illposed.osc.OSCPacketListener;
import com.illposed.osc.transport.OSCPortIn;

import processing.core.PApplet;
import promidi.MidiIO;

/**
 * One test for each job of the program, through BeatDetection as it runs.
 */
public class JobsTest {

    @Test
    public void startOpensBothWindowsAndListsEveryMidiOutput() {
        BeatDetection sketch = Sketches.silent();
        assertTrue(Sketches.settings(sketch).isShowing());
        int outputs = MidiIO.getInstance(null).numberOfOutputDevices();
        assertTrue(outputs > 0);
        // Each output's entry is found by name and must carry its device index as id, so a click
        // on an entry can tell the sketch which device to use.
        for (int i = 0; i < outputs; i++) assertEquals(i, sketch.controlP5.controller("Midi Output" + i).id());
        // No entry may exist past the last device index.
        assertNull(sketch.controlP5.controller("Midi Output" + outputs));
    }

    @Test
    public void aKickFiresBeatsAndSilenceNone() throws Exception {
        BeatDetection kick = Sketches.kick();
        // 300 is the value lastBeatTime keeps while nothing fires, as the silent half below
        // asserts, so anything larger means a beat was recorded.
        Sketches.waitUntil("a beat fires", () -> kick.lastBeatTime > 300);
        Sketches.waitUntil("its stripe is recorded", () -> PApplet.max(kick.readingsBarAll) > 0);
        BeatDetection silent = Sketches.silent();
        // Waiting on millis lets silence run past three seconds of the sketch's own clock, enough
        // for a beat to fire if one were going to.
        Sketches.waitUntil("silence has played a while", () -> silent.millis() > 3000);
        assertEquals(300, silent.lastBeatTime);
        assertEquals(0, PApplet.max(silent.readingsBarAll), 0);
    }

    @Test
    public void thePickedMidiOutputGetsEachBeatUntilTheListIsCleared() throws Exception {
        BeatDetection sketch = Sketches.kick();
        List<ShortMessage> got = Collections.synchronizedList(new ArrayList<ShortMessage>());
        // Whatever the sketch sends to the cable's output comes back through the same device's
        // transmitter, so the receiver sees the sketch's messages.
        MidiSystem.getMidiDevice(cableInfo()).getTransmitter().setReceiver(new Receiver() {
            public void send(MidiMessage message, long timeStamp) {
                got.add((ShortMessage) message);
            }

            public void close() {
            }
        });
        int cable = cableIndex();
        // With Bank at 3 the test expects the messages on channel 2 as getChannel reports it.
        sketch.Bank = 3;
        // The header is pressed first because, in the controlP5 replacement, a list button's
        // entries are hidden until the button is pressed.
        clickMidiList(sketch, -1);
        clickMidiList(sketch, cable);
        Sketches.click(Sketches.settings(sketch), 5, 160);
        Sketches.waitUntil("MIDI is on", () -> sketch.MIDI);
        // A beat should produce a note-on and then a note-off, both for note 64 with velocity 127.
        Sketches.waitUntil("a note on and off arrive", () -> got.size() >= 2);
        ShortMessage on = got.get(0), off = got.get(1);
        assertEquals(Arrays.asList(ShortMessage.NOTE_ON, 2, 64, 127), Arrays.asList(on.getCommand(), on.getChannel(), on.getData1(), on.getData2()));
        assertEquals(Arrays.asList(ShortMessage.NOTE_OFF, 2, 64, 127), Arrays.asList(off.getCommand(), off.getChannel(), off.getData1(), off.getData2()));
        // Pressing the header again sets lsid back to -1, which must stop the MIDI output.
        clickMidiList(sketch, -1);
        got.clear();
        // During this 1.5 s the kick keeps firing beats, so any message arriving here would show
        // that the cleared list still sends.
        Sketches.pause(1500);
        assertEquals(0, got.size());
    }

    @Test
    public void eachBeatReachesTheOscTargetTypedInSettings() throws Exception {
        BeatDetection sketch = Sketches.kick();
        List<OSCMessage> got = Collections.synchronizedList(new ArrayList<OSCMessage>());
        // Binding to port 0 makes the system pick an unused UDP port, which is freed at once so
        // the OSC listener can take it.
        DatagramSocket free = new DatagramSocket(0);
        int port = free.getLocalPort();
        free.close();
        OSCPortIn listener = new OSCPortIn(port);
        listener.addPacketListener(new OSCPacketListener() {
            public void handlePacket(OSCPacketEvent event) {
                got.add((OSCMessage) event.getPacket());
            }

            public void handleBadData(OSCBadDataEvent event) {
            }
        });
        listener.startListening();
        Sketches.type(sketch, 257, "localhost");
        Sketches.type(sketch, 282, "" + port);
        // The typed port is only taken when sketch.myBroadcastLocation reports it, and it must be
        // taken before OSC is switched on.
        Sketches.waitUntil("the port is taken", () -> sketch.myBroadcastLocation.port() == port);
        Sketches.click(Sketches.settings(sketch), 5, 250);
        Sketches.waitUntil("a beat arrives", () -> !got.isEmpty());
        listener.close();
        // The message address must be the sketch's OSCMessage, and its only argument must be
        // OSC_VALUE.
        assertEquals(sketch.OSCMessage, got.get(0).getAddress());
        assertEquals(Arrays.asList((Object) sketch.OSC_VALUE), got.get(0).getArguments());
    }

    @Test
    public void aTabSelectsItsView() throws Exception {
        BeatDetection sketch = Sketches.silent();
        // Tabs start 61 px apart and are 60 px wide, so x = 61 * 2 + 30 = 152 lands in the middle
        // of the third tab; the test expects ctid 3 for it.
        Sketches.click(sketch, 61 * 2 + 30, 7);
        Sketches.waitUntil("Band 2 is shown", () -> sketch.ctid == 3);
        Sketches.click(sketch, 30, 7);
        Sketches.waitUntil("MAIN is shown", () -> sketch.ctid == 1);
        // This runs on the kick sketch, because a silent input would leave every bar at zero
        // height.
        BottomRow bottomRow = new BottomRow(Sketches.kick());
        Sketches.waitUntil("a weak band's bar rises from the bottom edge", () -> bottomRow.weakBarSeen);
    }

    /**
     * After each frame, looks for a band whose bar should stand under half the window's height and
     * whether its green fill shows just above the bottom edge.
     */
    public static class BottomRow {
        final BeatDetection sketch;
        /**
         * The flag is volatile because the animation thread sets it in draw while the test thread
         * polls it.
         */
        volatile boolean weakBarSeen;

        BottomRow(BeatDetection sketch) {
            this.sketch = sketch;
            // The sketch calls this object's draw after each of its own frames, so the pixels read
            // here are the ones just drawn.
            sketch.registerMethod("draw", this);
        }

        public void draw() {
            for (int i = 0; i < sketch.myFFT.avgSize(); i++) {
                // A bar is four times its band's average tall; only bars taller than 4 px and
                // under half the window are checked.
                float barHeight = sketch.myFFT.getAvg(i) * 4;
                // Bars are 20 px apart, so x = i * 20 + 9 falls inside bar i, and y = height - 2
                // is just above the bottom edge. The bar counts only when that pixel is exactly
                // opaque green.
                if (barHeight > 4 && barHeight < sketch.height / 2 && sketch.get(i * 20 + 9, sketch.height - 2) == 0xFF008000) weakBarSeen = true;
            }
        }
    }

    @Test
    public void theControlsTuneTheFieldsOfTheirName() {
        BeatDetection sketch = Sketches.silent();
        // The Settings window takes its clicks in its own applet component, which is why the click
        // goes to settings(sketch) rather than to the sketch.
        Sketches.click(Sketches.settings(sketch), 321, 8);
        Sketches.waitUntil("Power follows its slider", () -> sketch.Power == 9);
        Sketches.click(Sketches.settings(sketch), 65, 120);
        Sketches.waitUntil("Auto is off", () -> !sketch.Auto);
        // This selects the second tab (x = 61 + 30), so that the clicks below reach that tab's
        // avg1 slider and get1 toggle.
        Sketches.click(sketch, 61 + 30, 7);
        Sketches.click(sketch, 10, 150);
        Sketches.waitUntil("avg1 follows its slider", () -> sketch.avg1 == 50);
        Sketches.click(sketch, 30, 110);
        Sketches.waitUntil("get1 is off", () -> !sketch.get1);
    }

    @Test
    public void closingTheMainWindowEndsTheProgramAndClosesTheInput() throws Exception {
        // An empty linein.wav is what Sketches.silent passes as well. This run quits by closing
        // its window, so it needs its own JVM rather than the one running the tests.
        Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "-Dlinein.wav=", "JobsTest").redirectErrorStream(true).start();
        // waitFor returns false if the child is still running after 60 seconds, which fails the
        // test.
        assertTrue(program.waitFor(60, TimeUnit.SECONDS));
        String output = new String(program.getInputStream().readAllBytes());
        // The child's merged output is the failure message, so a stack trace printed on the way
        // out shows up in the report.
        assertEquals(output, 0, program.exitValue());
        assertTrue(output, output.contains("Line-in stand-in: closed"));
    }

    /**
     * Starts the program as its users do and, once Settings is open, closes the main window.
     */
    public static void main(String[] args) throws Exception {
        // BeatDetection.main is called just as its users start it, so closing the window goes
        // through the program's own shutdown.
        BeatDetection.main(args);
        Sketches.waitUntil("both windows are open", () -> frame("Settings") != null && frame("BeatDetection") != null);
        Sketches.pause(1000);
        // Posting WINDOW_CLOSING on the event queue does what the window's close button does.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(frame("BeatDetection"), WindowEvent.WINDOW_CLOSING));
        // This keeps the child alive long enough for the close to finish its work.
        Sketches.pause(10000);
    }

    static Frame frame(String title) {
        for (Frame frame : Frame.getFrames()) {
            // Only a showing frame whose title matches exactly is returned; null means there is
            // none.
            if (frame.isShowing() && frame.getTitle().equals(title)) return frame;
        }
        return null;
    }

    static javax.sound.midi.MidiDevice.Info cableInfo() {
        for (javax.sound.midi.MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
            if (info.getName().equals("Virtual MIDI cable")) return info;
        }
        return null;
    }

    /**
     * The same cable is looked up among promidi's output devices, whose index is the id of its
     * list entry; -1 means the cable is absent.
     */
    static int cableIndex() {
        MidiIO midiIO = MidiIO.getInstance(null);
        for (int i = 0; i < midiIO.numberOfOutputDevices(); i++) {
            if (midiIO.getOutputDeviceName(i).equals("Virtual MIDI cable")) return i;
        }
        return -1;
    }

    /**
     * Clicks the "Midi Outputs" header (-1) or the entry of that device index, and waits for it.
     */
    static void clickMidiList(BeatDetection sketch, int index) {
        // The header sits at y 97 and entries follow 12 px apart, so index -1 gives y 102 and
        // index 0 gives y 114. The +5 places the click inside the row.
        Sketches.click(Sketches.settings(sketch), 50, 97 + 12 * (index + 1) + 5);
        Sketches.waitUntil("the list is clicked", () -> sketch.lsid == index);
    }
}
