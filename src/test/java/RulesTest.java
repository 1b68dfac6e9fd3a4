/*
 * Calls BeatDetection's methods directly to pin the rules behind the jobs: the conditions in Beat,
 * how getavg1 and getavg12 derive thresholds, and how draw changes the gain, the histories and the
 * short thresholds. It also checks how controlEvent treats the OSC text fields. The Beat and
 * threshold tests build sketches that are never started. The draw tests share one started sketch
 * whose loop is stopped, and each test puts back the switches it turns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

import controlP5.Peek;

/**
 * The rules that the jobs rest on: Beat's conditions, the thresholds, what draw does to the gain
 * and the histories, and controlEvent's handling of the OSC fields.
 */
public class RulesTest {

    /**
     * This sketch is shared by every draw test and created once by frozen(); its fields carry over
     * from one test to the next.
     */
    static BeatDetection frozen;

    /**
     * A sketch, not started, in which band 3 and nothing else is set to fire a beat.
     */
    static BeatDetection bandThreeAboutToFire() {
        BeatDetection sketch = new BeatDetection();
        // The level is above both thresholds of 150, the rise of 51 and the pause of 301 ms are
        // just over their limits, and time is what lastBeatTime should take.
        sketch.band3Level = 200;
        sketch.avg3 = 150;
        sketch.avg32 = 150;
        sketch.dir3 = 51;
        sketch.milidif = 301;
        sketch.time = 1234;
        return sketch;
    }

    @Test
    public void aBeatNeedsBothThresholdsItsFlagAPauseAndARise() {
        BeatDetection sketch = bandThreeAboutToFire();
        sketch.Beat();
        assertTrue(sketch.beat);
        assertEquals(100, sketch.beatGlow);
        assertEquals(1234, sketch.lastBeatTime);
        // Each block undoes one condition and must alone stop the beat. Level equal to avg3 or to
        // avg32, get3 off, beat already on, a pause of exactly 300 or a rise of exactly 50 each
        // block it.
        List<Consumer<BeatDetection>> blocks = Arrays.asList(s -> s.avg3 = 200, s -> s.avg32 = 200,
            s -> s.get3 = false, s -> s.beat = true, s -> s.milidif = 300, s -> s.dir3 = 50);
        for (Consumer<BeatDetection> block : blocks) {
            sketch = bandThreeAboutToFire();
            block.accept(sketch);
            sketch.Beat();
            assertFalse(sketch.beat);
            assertEquals(0, sketch.beatGlow);
        }
    }

    @Test
    public void theCombinedMeanFiresWhenNoBandDoesUnlessGetAllIsOff() {
        for (boolean getAll : new boolean[] { true, false }) {
            BeatDetection sketch = new BeatDetection();
            // All three bands stand at 60 over an overall threshold of 50 with a rise of 51. The
            // false case shows that no band fires on its own with these values.
            sketch.band1Level = sketch.band2Level = sketch.band3Level = 60;
            sketch.avgAll = sketch.avgAll2 = 50;
            sketch.dirAll = 51;
            sketch.milidif = 301;
            sketch.getAll = getAll;
            sketch.Beat();
            assertEquals(getAll, sketch.beat);
        }
    }

    @Test
    public void thresholdsAreScaledMeansFlooredAtMinVol() {
        BeatDetection sketch = new BeatDetection();
        sketch.total1 = 30000;
        // 30000 gives an avg1 of 300.
        sketch.getavg1();
        assertEquals(300, sketch.avg1, 0.01);
        sketch.total1 = 1000;
        // 1000, scaled the same way, would give 10, so the 100 returned is the floor.
        sketch.getavg1();
        assertEquals(100, sketch.avg1, 0.01);
        sketch.total12 = 5000;
        sketch.Volume = 2;
        // With Volume at 2, a total12 of 5000 must give 440.
        sketch.getavg12();
        assertEquals(440, sketch.avg12, 0.01);
    }

    /**
     * A silent sketch whose frames the test draws itself, with drawing off.
     */
    static synchronized BeatDetection frozen() {
        if (frozen == null) {
            // An empty WAV path gives the silent input.
            frozen = Sketches.start("");
            // noLoop stops the animation thread from calling draw, so only the test's own draw
            // calls advance the sketch.
            frozen.noLoop();
            // The pause lets a frame already in progress finish before the test starts calling
            // draw.
            Sketches.pause(200);
            frozen.Draw = false;
        }
        return frozen;
    }

    @Test
    public void theGainFallsWhileLoudRisesWhileQuietAndStopsAtTwo() {
        BeatDetection sketch = frozen();
        sketch.agc = true;
        sketch.AGC = 1;
        // One loud reading of 200 in the last slot of readingsAll makes the first draw lower AGC
        // from 1 to 0.99. The second draw raises it by 0.0005 to 0.9905.
        sketch.readingsAll[199] = 200;
        sketch.draw();
        assertEquals(0.99, sketch.AGC, 0.0001);
        sketch.draw();
        assertEquals(0.9905, sketch.AGC, 0.0001);
        // 1.9999 plus a rise of 0.0005 would pass 2, so the gain stops at exactly 2.
        sketch.AGC = 1.9999f;
        sketch.draw();
        assertEquals(2, sketch.AGC, 0);
        // With agc off, draw sets AGC back to 1.
        sketch.agc = false;
        sketch.draw();
        assertEquals(1, sketch.AGC, 0);
    }

    @Test
    public void theHistoriesAdvanceEverySpeedMinusOneFramesAndStopWithWaveOff() {
        BeatDetection sketch = frozen();
        sketch.Speed = 3;
        // With Speed 3 and the counter at 1, the first draw moves readings1 down one slot, the
        // second leaves it, and the third moves it again.
        sketch.speedCounter = 1;
        sketch.readings1[150] = 777;
        sketch.draw();
        assertEquals(777, sketch.readings1[149], 0);
        sketch.draw();
        assertEquals(777, sketch.readings1[149], 0);
        sketch.draw();
        assertEquals(777, sketch.readings1[148], 0);
        sketch.Speed = 0;
        sketch.speedCounter = 1;
        sketch.Wave2 = false;
        sketch.readings2[199] = 777;
        sketch.readings2[198] = 555;
        // With Wave2 off, readings2 does not shift: slot 198 keeps 555 and the newest slot is
        // zeroed.
        sketch.draw();
        assertEquals(0, sketch.readings2[199], 0);
        assertEquals(555, sketch.readings2[198], 0);
        // Wave2 is turned back on because the frozen sketch is shared with the other tests.
        sketch.Wave2 = true;
    }

    @Test
    public void withAutoOffTheShortThresholdsCopyTheSliders() {
        BeatDetection sketch = frozen();
        sketch.Auto = false;
        sketch.avg1 = 123;
        sketch.draw();
        assertEquals(123, sketch.avg1, 0);
        // With Auto off, draw leaves avg1 at the slider's value and copies that value into avg12.
        assertEquals(123, sketch.avg12, 0);
        sketch.Auto = true;
    }

    @Test
    public void theOscFieldsSetTheTargetAndValueAndBadNumbersAreIgnored() {
        BeatDetection sketch = Sketches.silent();
        Sketches.type(sketch, 282, "9001");
        Sketches.waitUntil("the port is taken", () -> sketch.myBroadcastLocation.port() == 9001);
        // Taking the port does not write to the text area yet.
        assertEquals("", Peek.text(sketch.myTextarea));
        Sketches.type(sketch, 232, "2.5");
        Sketches.waitUntil("the value is taken", () -> sketch.OSC_VALUE == 2.5f);
        // "x" is not a number, so the port must stay at 9001.
        Sketches.type(sketch, 282, "x");
        Sketches.click(Sketches.settings(sketch), 5, 250);
        Sketches.waitUntil("osc is on", () -> sketch.osc);
        int frame = sketch.frameCount;
        // Several frames more show that the sketch kept running after the bad port and the OSC
        // switch.
        Sketches.waitUntil("the sketch goes on", () -> sketch.frameCount > frame + 5);
        assertEquals(9001, sketch.myBroadcastPort);
        assertTrue(Peek.text(sketch.myTextarea).contains(": 2.5\n"));
        // The status text must end with the port that was kept.
        assertTrue(Peek.text(sketch.myTextarea).endsWith("Broadcast PORT: 9001"));
    }
}
