/*
 * Listens to the stereo line input, runs an FFT every frame and turns three log-spaced frequency
 * bands into beat events, sent as a MIDI note and an optional OSC message. Each draw frame
 * computes the band levels and pushes them into 200-sample and 50-sample scrolling histories. Long
 * and short thresholds come from those histories, and Beat compares each level against them; the
 * same histories drive the waveform views. setup must run first to build the audio, MIDI, OSC and
 * controlP5 objects. controlP5 writes slider and toggle values straight into fields of the same
 * name, and controlEvent tracks the active tab and the text fields that choose the view and the
 * OSC target.
 */
import controlP5.ControlEvent;
import controlP5.ControlP5;
import controlP5.ControlWindow;
import controlP5.MultiList;
import controlP5.MultiListButton;
import controlP5.Textarea;

import ddf.minim.AudioInput;
import ddf.minim.Minim;
import ddf.minim.analysis.FFT;

import netP5.NetAddress;

import oscP5.OscMessage;
import oscP5.OscP5;

import processing.core.PApplet;

import promidi.MidiIO;

import themidibus.MidiBus;

/**
 * Runs as a Processing sketch: setup once, then draw repeatedly at up to 200 frames a second, with
 * controlEvent called by controlP5 whenever a control changes.
 */
public class BeatDetection extends PApplet {



    /**
     * Audio, analysis, GUI, MIDI and OSC handles, all created in setup; draw and Beat dereference
     * them, so nothing here may run before setup.
     */
    Minim minim;
    AudioInput  myInput;
    FFT         myFFT;
    ControlP5 controlP5;
    ControlWindow  controlWindow;
    /**
     * midiIO only lists output devices for the settings list; notes go out through myBus, which
     * gets an output added by that device's list index.
     */
    MidiIO midiIO;
    MidiBus myBus;
    OscP5 oscP5;
    NetAddress myBroadcastLocation; 
    Textarea myTextarea;

    /**
     * OSC target, rebuilt into myBroadcastLocation on every control event; oscP5 also listens on
     * this same port.
     */
    int         myBroadcastPort =  12000;
    String      myBroadcastIp   = "127.0.0.1";
    /**
     * Gain applied to all three band levels; draw lowers it quickly while the combined level is
     * loud and raises it slowly otherwise, capped at 2.
     */
    float       AGC = 1;
    /**
     * OSC address pattern, bound to the OSCMessage text field; OSC_VALUE is the single float
     * argument sent with it.
     */
    String      OSCMessage = "/Traktor.Deck1.Beat";
    float       OSC_VALUE = 1;
    /**
     * MIDI channel as shown to the user (1 to 16); Beat sends on Bank-1.
     */
    int         Bank = 1;
    int         Pitch = 64;
    int         Velocity = 127;
    /**
     * Milliseconds that Beat blocks the draw thread between note on and note off.
     */
    int         DelayOn = 30;
    int         DelayOff = 5;

    /**
     * Sample count per audio buffer and FFT size, set to 1024 in setup.
     */
    int  bufferSize;
    /**
     * Frame counter; the histories only advance on frames where it equals 1.
     */
    int  speedCounter = 1;
    /**
     * Latest shaped level of each band, recomputed every frame by updateBand1 to updateBand3.
     */
    float band1Level, band2Level, band3Level; 
    /**
     * Beat thresholds: the plain names come from the 200-sample histories and the names ending in
     * 2 from the 50-sample ones; with Auto off the plain ones are set by the band sliders.
     */
    float avgAll = 100;
    float avg1 = 100;
    float avg2 = 100;
    float avg3 = 100;
    float avgAll2 = 100;
    float avg12 = 100;
    float avg22 = 100;
    float avg32 = 100;
    /**
     * Running sums of each history, kept by the Render methods and read by the getavg methods.
     */
    float totalEnergy;
    float totalAll;
    float total1;
    float total2;
    float total3;
    float totalBarAll;
    float totalAll2;
    float total12;
    float total22;
    float total32;
    int indexEnergy = 0;
    int indexAll = 0;
    int index1 = 0;
    int index2 = 0;
    int index3 = 0;
    int indexBarAll = 0;
    int indexAll2 = 0;
    int index12 = 0;
    int index22 = 0;
    int index32 = 0; 
    float averageAll = 0;
    float average1 = 0;
    float average2 = 0;
    float average3 = 0;
    float averageAll2 = 0;
    float average12 = 0;
    float average22 = 0;
    float average32 = 0;


    /**
     * History lengths; the Render methods and draw index slots 199 and 49 directly, so these sizes
     * must stay 200 and 50.
     */
    int numReadingsEnergy = 200;
    int numReadingsAll = 200;
    int numReadings1 = 200;
    int numReadings2 = 200;
    int numReadings3 = 200;
    int numReadingsBarAll = 200;
    int numReadingsAll2 = 50;
    int numReadings12 = 50;
    int numReadings22 = 50;
    int numReadings32 = 50;

    float[] readingsEnergy = new float[numReadingsEnergy];
    float[] readingsAll = new float[numReadingsAll]; 
    float[] readings1 = new float[numReadings1];
    float[] readings2 = new float[numReadings2];
    float[] readings3 = new float[numReadings3];
    float[] readingsBarAll = new float[numReadingsBarAll];
    float[] readingsAll2 = new float[numReadingsAll2]; 
    float[] readings12 = new float[numReadings12];
    float[] readings22 = new float[numReadings22];
    float[] readings32 = new float[numReadings32];

    /**
     * Toggles bound by name: the get flags let a band trigger beats, the Wave flags let its
     * histories scroll, Auto derives thresholds, Draw enables rendering, agc enables gain control,
     * and osc and MIDI enable the outputs.
     */
    boolean getAll = true;
    boolean get1 = true;
    boolean get2 = true;
    boolean get3 = true;
    /**
     * Set on the frame a beat fires; every branch in Beat needs it false, so the next frame always
     * clears it and beats never fire on consecutive frames.
     */
    boolean beat = false;
    boolean Wave = true;
    boolean Wave1 = true;
    boolean Wave2 = true;
    boolean Wave3 = true;
    boolean Auto = true;
    boolean Draw = true; 
    boolean agc = true;
    boolean osc = false;
    boolean MIDI = false;

    /**
     * Scale factor that multiplies the band levels in Beat and in drawing, and the thresholds in
     * the getavg methods.
     */
    float Volume = 1;
    /**
     * Selects which FFT averages the bands read: indices Band-1, Band+1 and Band+3.
     */
    int Band = 3;
    /**
     * Brightness of the beat flash: set to 100 on a beat, lowered by one per drawn frame, and
     * recorded by BarAll for the background stripes.
     */
    int beatGlow;
    /**
     * Upper beat rate; Beat requires more than 60000/MaxBPM milliseconds between beats, 300 ms at
     * the default 200.
     */
    float MaxBPM = 200;
    /**
     * millis() of the last beat; milidif is the time since then, computed at the start of each
     * frame.
     */
    int lastBeatTime;
    int milidif;
    int time;
    int lsid = 0;
    /**
     * Floor for every automatic threshold, and twice the rise a band's direction value must exceed
     * to fire.
     */
    int minVol = 100;
    /**
     * Frame divider for the histories: values 0 to 2 advance them every frame, higher values every
     * Speed-1 frames.
     */
    int Speed = 0;
    /**
     * Id of the active main-window tab (1 main, 2 to 4 single bands, 5 all bands, 6 energy), which
     * selects the view in draw.
     */
    int ctid = 1;
    int runtime;
    int timeold;
    /**
     * Exponent applied to each mapped band level; larger values widen the gap between loud and
     * quiet frames.
     */
    int Power = 6;
    /**
     * Height of the settings window, computed in setup from the number of MIDI outputs.
     */
    int hoehe;
    /**
     * Rise of each history over the last Energy samples, set at the end of draw and read by the
     * next frame's Beat.
     */
    float dirAll;
    float dir1;
    float dir2;
    float dir3;
    /**
     * Look-back distance in samples for the direction values, kept within 0 to 199 so that
     * 199-Energy stays a valid index.
     */
    int Energy = 20;


    public void setup()
    {
        size(400, 200);
        // Beat checks once per frame and the histories advance per frame, so their time span
        // depends on the frame rate actually reached.
        frameRate(200);


        // Used both as the line-in buffer size and the FFT size, so one buffer fills one
        // transform.
        bufferSize = 1024;

        myBus = new MidiBus(this);
        midiIO = MidiIO.getInstance(this);
        midiIO.printOutputDevices();

        // oscP5 listens on the broadcast port; outgoing messages go to myBroadcastLocation.
        oscP5 = new OscP5(this, myBroadcastPort);
        myBroadcastLocation = new NetAddress(myBroadcastIp, myBroadcastPort );

        minim = new Minim(this);
        // use the getLineIn method of the Minim object to get an AudioInput
        //                  channel,   bufferSize
        myInput = minim.getLineIn(2,        bufferSize);
        // Processing 2 ends the program on a window close without calling stop, so the JVM's
        // shutdown runs it.
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop));

        // create an FFT class to use with the myInput
        // in its "mix" buffer. You need to tell it 
        // the sample rate (44100 Hz is good in most cases)
        // and the size of the buffer you want to analyze.
        myFFT = new FFT( bufferSize, myInput.sampleRate() );

        // calculate averages based on a miminum octave width of 
        // 22 Hz split into three bands for each octave
        myFFT.logAverages( 22, 3 );

        // draw overwrites time and milidif on its first frame; lastBeatTime of 300 means that at
        // the default MaxBPM no beat can fire before millis() passes 600.
        time = 0;
        milidif = 500;
        lastBeatTime = 300;


        // The MIDI list starts at y=97 with 12 pixels per device; the window stays 315 tall until
        // the list would overrun it, e.g. 20 devices need 97+240 = 337.
        if (97+((midiIO.numberOfOutputDevices())*12) < 315) hoehe = 315;
        else if (97+((midiIO.numberOfOutputDevices())*12) > 315) hoehe = 97+((midiIO.numberOfOutputDevices())*12);

        controlP5 = new ControlP5(this);
        controlWindow = controlP5.addControlWindow("Settings", 400, hoehe); 
        controlWindow.setBackground(color(0));
        // Each MIDI list entry's id is its device index, which controlEvent passes to
        // myBus.addOutput.
        MultiList l = controlP5.addMultiList("myList", 1, 97, width/2-2, 12);
        l.setWindow(controlWindow);
        MultiListButton b = l.add("Midi Outputs", 2);

        for (int iter = 0; iter < midiIO.numberOfOutputDevices(); iter++) {
            MultiListButton output = b.add("Midi Output"+(iter), 40+(iter)+1);
            output.setLabel((iter+1)+" "+(midiIO.getOutputDeviceName(iter)));
            output.setId(iter);
        } 

        controlP5.setColorActive(color(128, 0, 128));

        // The tuning controls go to the settings window; the per-band sliders and toggles further
        // down are moved onto tabs of the main window.
        controlP5.addSlider("Power", 1, 10, 6, 1, 1, width-40, 15).setWindow(controlWindow);
        controlP5.addSlider("minVol", 0, 200, 100, 1, 17, width-40, 15).setWindow(controlWindow);
        controlP5.addSlider("MaxBPM", 100, 300, 200, 1, 33, width-40, 15).setWindow(controlWindow);
        controlP5.addSlider("Band", 1, 10, 3, 1, 49, width-40, 15).setWindow(controlWindow);
        controlP5.addToggle("Auto", true, 60, 115, 10, 10).setWindow(controlWindow);
        controlP5.addToggle("agc", true, 110, 115, 10, 10).setWindow(controlWindow);
        controlP5.addToggle("Draw", true, 10, 115, 10, 10).setWindow(controlWindow);
        controlP5.addToggle("osc", false, 1, 200, 10, 100).setWindow(controlWindow);
        controlP5.addToggle("MIDI", false, 1, 140, 10, 47).setWindow(controlWindow);
        controlP5.addSlider("Bank", 1, 16, 1, 12, 140, 149, 15).setWindow(controlWindow);
        controlP5.addSlider("Pitch", 0, 127, 64, 12, 156, 149, 15).setWindow(controlWindow);
        controlP5.addSlider("Velocity", 0, 127, 127, 12, 172, 149, 15).setWindow(controlWindow);
        controlP5.addTextfield("OSCMessage", 12, 200, 186, 14).setWindow(controlWindow);
        // These three text fields have no field of the same name, so controlEvent parses their
        // text itself.
        controlP5.addTextfield("OSCVALUE", 12, 225, 186, 14).setWindow(controlWindow);
        controlP5.addTextfield("BroadCast IP", 12, 250, 186, 14).setWindow(controlWindow);
        controlP5.addTextfield("Port", 12, 275, 186, 14).setWindow(controlWindow);
        // Shows the OSC settings in the main window while osc is on; controlEvent refreshes it.
        myTextarea = controlP5.addTextarea("", "", 0, 170, 200, 30);
        controlP5.addSlider("Volume", 0, 10, 1, 1, 65, width-40, 15).setWindow(controlWindow);
        controlP5.addSlider("Speed", 0, 8, 0, 1, 81, width-40, 15).setWindow(controlWindow);
        controlP5.addSlider("Energy", 0, 199, 20, 201, 97, width-240, 12).setWindow(controlWindow);

        // Manual thresholds per band; in Auto mode the getavg methods overwrite these fields every
        // frame, so the sliders only matter with Auto off.
        controlP5.addSlider("avg1", 0, 200, 100, 0, 0, 20, 200); 
        controlP5.controller("avg1").moveTo("Band 1");
        controlP5.addSlider("avg2", 0, 200, 100, 0, 0, 20, 200);
        controlP5.controller("avg2").moveTo("Band 2");
        controlP5.addSlider("avg3", 0, 200, 100, 0, 0, 20, 200);
        controlP5.controller("avg3").moveTo("Band 3");
        controlP5.addSlider("avgAll", 0, 200, 100, 0, 0, 20, 200);
        controlP5.controller("avgAll").moveTo("Band All");
        controlP5.addToggle("get1", true, 21, 100, 20, 20);
        controlP5.controller("get1").moveTo("Band 1");
        controlP5.addToggle("get2", true, 21, 100, 20, 20);
        controlP5.controller("get2").moveTo("Band 2");
        controlP5.addToggle("get3", true, 21, 100, 20, 20);
        controlP5.controller("get3").moveTo("Band 3");
        controlP5.addToggle("getAll", true, 21, 100, 20, 20);
        controlP5.controller("getAll").moveTo("Band All");
        controlP5.addToggle("Wave1", true, 370, 100, 20, 20);
        controlP5.controller("Wave1").moveTo("Band 1");
        controlP5.addToggle("Wave2", true, 370, 100, 20, 20);
        controlP5.controller("Wave2").moveTo("Band 2");
        controlP5.addToggle("Wave3", true, 370, 100, 20, 20);
        controlP5.controller("Wave3").moveTo("Band 3");
        controlP5.addToggle("Wave", true, 370, 100, 20, 20);
        controlP5.controller("Wave").moveTo("Band All");

        // These tab ids are what controlEvent stores in ctid and what draw switches on.
        controlP5.tab("Band 1").activateEvent(true).setId(2);
        controlP5.tab("Band 1").setColorActive(color(128, 0, 0));
        controlP5.tab("Band 1").setColorForeground(color(64, 0, 0));

        controlP5.tab("Band 2").activateEvent(true).setId(3);
        controlP5.tab("Band 2").setColorActive(color(0, 128, 0));
        controlP5.tab("Band 2").setColorForeground(color(0, 64, 0));

        controlP5.tab("Band 3").activateEvent(true).setId(4);
        controlP5.tab("Band 3").setColorActive(color(0, 0, 128));
        controlP5.tab("Band 3").setColorForeground(color(0, 0, 64));

        controlP5.tab("Band All").activateEvent(true).setId(5);
        controlP5.tab("Band All").setColorActive(color(128, 128, 0));
        controlP5.tab("Band All").setColorForeground(color(64, 64, 0));

        controlP5.tab("energy").activateEvent(true).setId(6);
        controlP5.tab("energy").setColorActive(color(128, 128, 0));
        controlP5.tab("energy").setColorForeground(color(64, 64, 0));

        controlP5.tab("default").activateEvent(true).setId(1);
        controlP5.tab("default").setLabel("    MAIN");
        controlP5.tab("default").setColorActive(color(128, 0, 128));

    }

    public void controlEvent(ControlEvent theEvent) {
        // Read on every event, so switching tabs changes the view on the next frame.
        ctid = controlP5.window(this).currentTab().id();
        // A non-negative id adds that device index as a MIDI output; a negative one clears all
        // outputs.
        if (theEvent.controller() instanceof MultiListButton) { 
            println("a multilist event. id:"+(theEvent.controller().id())); 
            lsid = theEvent.controller().id(); 
            if (theEvent.controller().id() >= 0) myBus.addOutput(lsid); 
            if (theEvent.controller().id() < 0) myBus.clearOutputs();
        }

        // Port and OSCVALUE must hold numbers, since parseInt and parseFloat throw on other text.
        if (  theEvent.controller().name() == "BroadCast IP"  ) myBroadcastIp = theEvent.controller().stringValue();
        if (  theEvent.controller().name() == "Port"  ) myBroadcastPort = Integer.parseInt(theEvent.controller().stringValue());
        if (  theEvent.controller().name() == "OSCVALUE"  ) OSC_VALUE = Float.parseFloat(theEvent.controller().stringValue());

        // Rebuilt on every event, so a new IP or port takes effect on the next OSC send.
        myBroadcastLocation = new NetAddress(myBroadcastIp, myBroadcastPort );
        if (osc)  myTextarea.setText("OSCMessage: "+OSCMessage+" : "+OSC_VALUE+"\n"+"Broadcast IP: "+myBroadcastIp+"\n"+"Broadcast PORT: "+myBroadcastPort);
        else if (!osc)  myTextarea.setText("");
    }

    public void draw()
    {
        // Gain drops 0.01 per frame while the newest combined sample times Volume exceeds 150 and
        // climbs 0.0005 otherwise; going from 1 to the cap of 2 takes 2000 frames, about 10
        // seconds at 200 frames a second.
        if (agc) {
            if (((readingsAll[199])*Volume) > 150) AGC -= 0.01;
            else AGC += 0.0005;
            if (AGC > 2)AGC = 2;
        }     
        else AGC = 1;

        // milidif is measured before Beat runs, so Beat sees this frame's time since the last
        // beat.
        time = millis();
        milidif = time - lastBeatTime;


        // Transforms the mono mix of the current buffer; every getAvg call this frame reads its
        // log averages.
        myFFT.forward( myInput.mix );

        // Histories advance only while speedCounter is 1; e.g. with Speed 3 the counter goes 1, 2,
        // then resets at 3, so they advance every second frame.
        if (speedCounter == 1) {
            // RenderEnergy stores last frame's dirAll before this frame's direction values exist.
            RenderEnergy();
            if (Wave) {
                RenderAll();    
                RenderAll2();
                BarAll();
            }
            else {
                // With a band's Wave off its histories stop scrolling and only the newest slots
                // are zeroed, so the direction values, and for the combined band the AGC check,
                // see silence.
                readingsAll[199]=0;
                readingsAll2[49]=0;
            }

            if (Wave1) {
                Render1();
                Render12();
            }
            else {
                readings1[199]=0;
                readings12[49]=0;
            }

            if (Wave2) {
                Render2();
                Render22();
            }
            else {
                readings2[199]=0;
                readings22[49]=0;
            }
            if (Wave3) {
                Render3();
                Render32();
            }
            else {
                readings3[199]=0;
                readings32[49]=0;
            }
        }
        speedCounter++;
        if (speedCounter >= Speed) speedCounter = 1;

        // Band levels update every frame, even when the histories did not advance, and Beat uses
        // them at once.
        updateBand1();
        updateBand2();
        updateBand3();
        Beat();
        // With Auto off the short thresholds copy the long ones, which come from the sliders.
        if (Auto)
        {
            getavgAll();
            getavg1();
            getavg2();
            getavg3();
            getavgAll2();
            getavg12();
            getavg22();
            getavg32();
        }
        else {
            avg22 = avg2;
            avg12 = avg1;
            avg32 = avg3;
            avgAll2 = avgAll;
        }

        if (Draw)
        {
            background(0);

            // The flash only decays while Draw is on.
            if (beatGlow > 0) beatGlow--;
            if (beatGlow < 0) beatGlow = 0;


            // Each tab view draws the beat stripes, that band's two threshold lines and waveform,
            // an AGC bar AGC*100 pixels tall, and a bar for the latest direction value starting at
            // y=100.
            if (ctid  == 5)
            { 
                // Stripe x is twice the slot index, so 199 stripes span 398 pixels, the newest at
                // the right.
                for (int i = 0; i < numReadingsBarAll - 1; i++) {
                    stroke(readingsBarAll[i], readingsBarAll[i], readingsBarAll[i]);
                    line(i*2, 0, (i*2), height);
                }     


                stroke(150, 150, 0);
                // Lines sit at height minus the threshold, so thresholds above 200 fall off the
                // top.
                line(20, height - avgAll, width, height - avgAll);
                line(20, height - avgAll2, width, height - avgAll2);
                noFill(); 
                stroke(255, 255, 0);
                beginShape();
                for (int i = 0; i < numReadingsAll - 1; i++) {
                    // Slot i+1 skips slot 0; each sample is scaled by Volume and plotted upward
                    // from the bottom edge.
                    vertex(i*2, (height - ((readingsAll[i+1])*Volume)));
                }
                endShape();
                noFill();
                fill(150, 150, 0);
                rect(390, 0, 9, AGC*100);
                rect(390, 100, 9, (readingsAll[199]-readingsAll[199-Energy]));
                noFill();
            }
            else if (ctid  == 6)
            { 
                for (int i = 0; i < numReadingsBarAll - 1; i++) {
                    stroke(readingsBarAll[i], readingsBarAll[i], readingsBarAll[i]);
                    line(i*2, 0, (i*2), height);
                }     


                stroke(150, 0, 0);
                noFill(); 
                stroke(255, 255, 255);
                beginShape();
                for (int i = 0; i < numReadingsEnergy - 1; i++) {
                    vertex(i*2, (height - ((readingsEnergy[i+1])*Volume)));
                }
                endShape();
                fill(150, 150, 0);
                rect(390, 0, 9, AGC*100);
                rect(390, 100, 9, (readingsEnergy[199]-readingsEnergy[199-Energy]));
                noFill();
            }
            else
                if (ctid  == 2)
            { 
                for (int i = 0; i < numReadingsBarAll - 1; i++) {
                    stroke(readingsBarAll[i], readingsBarAll[i], readingsBarAll[i]);
                    line(i*2, 0, (i*2), height);
                }     

                stroke(150, 0, 0);
                line(20, height - avg1, width, height - avg1);
                line(20, height - avg12, width, height - avg12);
                noFill(); 
                stroke(255, 0, 0);
                beginShape();
                for (int i = 0; i < numReadings1 - 1; i++) {
                    vertex((i*2), (height - ((readings1[i+1])*Volume)));
                }
                endShape();

                fill(150, 0, 0);
                rect(390, 0, 9, AGC*100);
                rect(390, 100, 9, (readings1[199]-readings1[199-Energy]));
                noFill();
            }
            else if (ctid  == 3)
            { 
                for (int i = 0; i < numReadingsBarAll - 1; i++) {
                    stroke(readingsBarAll[i], readingsBarAll[i], readingsBarAll[i]);
                    line(i*2, 0, (i*2), height);
                }     

                stroke(0, 150, 0);
                line(20, height - avg2, width, height - avg2);
                line(20, height - avg22, width, height - avg22);
                noFill(); 
                stroke(0, 255, 0);
                beginShape();
                for (int i = 0; i < numReadings2 - 1; i++) {
                    vertex((i*2), (height - ((readings2[i+1])*Volume)));
                }
                endShape();

                fill(0, 150, 0);
                rect(390, 0, 9, AGC*100);
                rect(390, 100, 9, (readings2[199]-readings2[199-Energy]));
                noFill();
            }
            else if (ctid  == 4)
            { 
                for (int i = 0; i < numReadingsBarAll - 1; i++) {
                    stroke(readingsBarAll[i], readingsBarAll[i], readingsBarAll[i]);
                    line(i*2, 0, (i*2), height);
                }     

                stroke(0, 0, 150);
                line(20, height - avg3, width, height - avg3);
                line(20, height - avg32, width, height - avg32);
                noFill(); 
                stroke(0, 0, 255);
                beginShape();
                for (int i = 0; i < numReadings3 - 1; i++) {
                    vertex((i*2), (height - ((readings3[i+1])*Volume)));
                }
                endShape();
                fill(0, 0, 150);
                rect(390, 0, 9, AGC*100);
                rect(390, 100, 9, (readings3[199]-readings3[199-Energy]));
                noFill();
            }
            else if (ctid  == 1)
            { 
                for (int i = 0; i < numReadingsBarAll - 1; i++) {
                    stroke(readingsBarAll[i], readingsBarAll[i], readingsBarAll[i]);
                    line(i*2, 0, (i*2), height);
                }     

                // draw a bar for each FFT average
                stroke(128, 0, 0);
                fill(0, 128, 0);
                for (int i = 0; i < myFFT.avgSize(); i++)
                {
                    // One 19-pixel-wide bar per log average, spaced 20 pixels apart, rising from
                    // the bottom edge four pixels per unit of the average.
                    rect( i*20, height, 19, - ( myFFT.getAvg( i ) ) *4 );
                }
                noFill();
                fill(128, 0, 128);
                rect(390, 0, 9, AGC*100);
                noFill();
                fill(128, 0, 128);
                rect(390, 100, 9, (readingsAll[199]-readingsAll[199-Energy]));
                noFill();
            }
        }
        // Rise over the last Energy samples, e.g. with Energy 20 slot 199 minus slot 179; the next
        // frame's Beat compares it with minVol/2.
        dirAll = (readingsAll[199]-readingsAll[199-Energy]);
        dir1 = (readings1[199]-readings1[199-Energy]);
        dir2 = (readings2[199]-readings2[199-Energy]);
        dir3 = (readings3[199]-readings3[199-Energy]);
    }


    public void updateBand1()
    {
        // The log average is mapped linearly from -200..100 to 0..2, raised to Power and scaled by
        // AGC; e.g. an average of 10 maps to 1.4, giving about 7.5 at Power 6, while 100 gives 2^6
        // = 64.
        band1Level = pow(map(myFFT.getAvg(Band-1), -200, 100, 0, 2), Power)*AGC;
    }

    public void updateBand2()
    {
        // The three bands sit two averages apart: indices 2, 4 and 6 at the default Band 3.
        band2Level = pow(map(myFFT.getAvg(Band+1), -200, 100, 0, 2), Power)*AGC;
    }

    public void updateBand3()
    {
        band3Level = pow(map(myFFT.getAvg(Band+3), -200, 100, 0, 2), Power)*AGC;
    }


    // a beat fires when a band rises above both its long and short averages,
    // the minimum interval for MaxBPM has passed and the level is still climbing
    public void Beat()
    {
        // Checks run from band 3 down to band 1 and then the combined mean, so at most one branch
        // fires per frame; minVol/2 is integer division, 50 at the default 100.
        if (band3Level*Volume > avg32 && band3Level*Volume > avg3 && get3 && !beat && milidif > (60000 / MaxBPM) && dir3 > minVol/2)
        {
            beatGlow = 100;
            beat = true;
            lastBeatTime = time;
            if (MIDI)
            {
                // Note on and off go to channel Bank-1 with the same pitch and velocity; delay
                // stalls the whole draw loop for DelayOn milliseconds.
                myBus.sendNoteOn(Bank-1, Pitch, Velocity);
                delay(DelayOn);
                myBus.sendNoteOff(Bank-1, Pitch, Velocity);
            }
            OSC();
        }
        else if (band2Level*Volume > avg22 && band2Level*Volume > avg2 && get2 && !beat && milidif > (60000 / MaxBPM) && dir2 > minVol/2)
        {
            beatGlow = 100;
            beat = true;
            lastBeatTime = time;
            if (MIDI)
            {
                myBus.sendNoteOn(Bank-1, Pitch, Velocity);
                delay(DelayOn);
                myBus.sendNoteOff(Bank-1, Pitch, Velocity);
            }
            OSC();
        }
        else if (band1Level*Volume > avg12 && band1Level*Volume > avg1 && get1 && !beat && milidif > (60000 / MaxBPM) && dir1 > minVol/2)
        {
            beatGlow = 100;
            beat = true;
            lastBeatTime = time;
            if (MIDI)
            {
                myBus.sendNoteOn(Bank-1, Pitch, Velocity);
                delay(DelayOn);
                myBus.sendNoteOff(Bank-1, Pitch, Velocity);
            }
            OSC();
        }
        else if ((((band1Level + band2Level + band3Level)/3)*Volume) > avgAll2 && (((band1Level + band2Level + band3Level)/3)*Volume) > avgAll && getAll && !beat && milidif > (60000 / MaxBPM) && dirAll > minVol/2)
        {
            beatGlow = 100;
            beat = true;
            lastBeatTime = time;
            if (MIDI)
            {
                myBus.sendNoteOn(Bank-1, Pitch, Velocity);
                delay(DelayOn);
                myBus.sendNoteOff(Bank-1, Pitch, Velocity);
            }
            OSC();
        }
        else beat = false;
    }

    public void OSC()
    {
        // Sends the single float OSC_VALUE under the OSCMessage address to the current broadcast
        // target.
        if (osc)
        {
            OscMessage myMessage = new OscMessage(OSCMessage); 
            myMessage.add(OSC_VALUE);
            oscP5.send(myMessage, myBroadcastLocation);
        }
    }
    public void RenderEnergy()
    {    
        // The total adds the sample stored by the previous call, still in slot 199, and drops slot
        // 0; after the shift slots 198 and 199 both hold the newest sample, so the total covers
        // slots 0 to 197.
        totalEnergy = totalEnergy - readingsEnergy[0] + readingsEnergy[199]; 

        // Stores the previous frame's dirAll, since draw recomputes it only after rendering.
        readingsEnergy[199] = dirAll;

        for (int i = 0; i < numReadingsEnergy - 1; i++) {
            readingsEnergy[i] = readingsEnergy[i+1];
        }
    }
    public void BarAll()
    {    
        totalBarAll = totalBarAll - readingsBarAll[0] + readingsBarAll[199]; 

        // Records the current flash brightness, drawn later as grey stripes; it is only called
        // while Wave is on.
        readingsBarAll[199] = beatGlow;

        for (int i = 0; i < numReadingsBarAll - 1; i++) {
            readingsBarAll[i] = readingsBarAll[i+1];
        }
    }
    public void RenderAll()
    {    
        totalAll = totalAll - readingsAll[0] + readingsAll[199]; 

        // The combined sample is the plain mean of the three band levels, before Volume.
        readingsAll[199] = (band1Level + band2Level + band3Level) / 3;

        for (int i = 0; i < numReadingsAll - 1; i++) {
            readingsAll[i] = readingsAll[i+1];
        }
    }

    public void RenderAll2()
    {
        // Same scheme over 50 slots: the total covers slots 0 to 47, the 48 samples before the
        // newest.
        totalAll2 = totalAll2 - readingsAll2[0] + readingsAll2[49]; 

        readingsAll2[49] = (band1Level + band2Level + band3Level) / 3;

        for (int i = 0; i < numReadingsAll2 - 1; i++) {
            readingsAll2[i] = readingsAll2[i+1];
        }
    }

    public void Render1()
    {    
        total1 = total1 - readings1[0] + readings1[199]; 

        // Stores the raw band level; Volume is applied only when drawing and comparing.
        readings1[199] = band1Level;

        for (int i = 0; i < numReadings1 - 1; i++) {
            readings1[i] = readings1[i+1];
        }
    }
    public void Render12()
    {    
        // Short window for band 1, feeding avg12.
        total12 = total12 - readings12[0] + readings12[49]; 

        readings12[49] = band1Level;

        for (int i = 0; i < numReadings12 - 1; i++) {
            readings12[i] = readings12[i+1];
        }
    }
    public void Render2()
    {    
        // Same running-total scheme as Render1, for band 2.
        total2 = total2 - readings2[0] + readings2[199];

        readings2[199] = band2Level;

        for (int i = 0; i < numReadings2 - 1; i++)
        {
            readings2[i] = readings2[i+1];
        }
    }
    public void Render22()
    {    
        total22 = total22 - readings22[0] + readings22[49]; 

        // Short window for band 2, feeding avg22.
        readings22[49] = band2Level;

        for (int i = 0; i < numReadings22 - 1; i++)
        {
            readings22[i] = readings22[i+1];
        }
    }
    public void Render3()
    {    
        // Same running-total scheme as Render1, for band 3.
        total3 = total3 - readings3[0] + readings3[199];

        readings3[199] = band3Level;

        for (int i = 0; i < numReadings3 - 1; i++)
        {
            readings3[i] = readings3[i+1];
        }
    }
    public void Render32()
    {    
        // Short window for band 3, feeding avg32.
        total32 = total32 - readings32[0] + readings32[49]; 

        readings32[49] = band3Level;

        for (int i = 0; i < numReadings32 - 1; i++)
        {
            readings32[i] = readings32[i+1];
        }
    }

    public void getavgAll()
    {
        // Twice the history's mean times Volume, floored at minVol; the total holds 198 samples
        // but is divided by 200. E.g. a total of 2000 gives 10*2 = 20, which the floor lifts to
        // 100.
        avgAll = (totalAll / numReadingsAll) * 2 * Volume;
        if (avgAll < minVol)avgAll = minVol;
    }
    public void getavgAll2()
    {
        // Uses the 50-slot window and a factor of 2.2, so it reacts faster than the long threshold
        // and sits slightly higher for the same mean.
        avgAll2 = (totalAll2 / numReadingsAll2) * 2.2f * Volume;
        if (avgAll2 < minVol)avgAll2 = minVol;
    }

    public void getavg1()
    {
        // Long threshold for band 1, same formula as getavgAll.
        avg1 = (total1 / numReadings1) * 2 * Volume;
        if (avg1 < minVol)avg1 = minVol;
    }
    public void getavg12()
    {
        avg12 = (total12 / numReadings12) * 2.2f * Volume;
        if (avg12 < minVol)avg12 = minVol;
    }
    public void getavg2()
    {
        avg2 = (total2 / numReadings2) * 2 * Volume;
        if (avg2 < minVol)avg2 = minVol;
    }
    public void getavg22()
    {
        avg22 = (total22 / numReadings22) * 2.2f * Volume;
        if (avg22 < minVol)avg22 = minVol;
    }
    public void getavg3()
    {
        avg3 = (total3 / numReadings3) * 2 * Volume;
        if (avg3 < minVol)avg3 = minVol;
    }
    public void getavg32()
    {
        avg32 = (total32 / numReadings32) * 2.2f * Volume;
        if (avg32 < minVol)avg32 = minVol;
    }     

    /**
     * Runs when the program ends, through the shutdown hook that setup adds; the input is closed
     * before Minim is stopped, then the applet itself stops.
     */
    @Override
    public void stop()
    {
        // always close Minim audio classes when you finish with them
        myInput.close();
        // always stop Minim before exiting
        minim.stop();

        super.stop();
    }

  static public void main(String[] passedArgs) {
    // Launches the sketch by class name with a light grey background around the window.
    PApplet.main(new String[] { "--bgcolor=#F0F0F0", "BeatDetection" });
  }
}
