/*
 * Replacement for promidi's MidiIO, which no registry here serves: lists the MIDI output devices of
 * javax.sound.midi, every device that takes receivers, in the order that MidiBus numbers them.
 */
package promidi;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;

public class MidiIO {

    static MidiIO instance;
    final List<String> outputNames = new ArrayList<String>();

    MidiIO() {
        for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
            try {
                if (MidiSystem.getMidiDevice(info).getMaxReceivers() != 0) outputNames.add(info.getName());
            } catch (MidiUnavailableException e) {
                System.out.println("MidiIO: " + info.getName() + ": " + e.getMessage());
            }
        }
    }

    public static synchronized MidiIO getInstance(Object parent) {
        if (instance == null) instance = new MidiIO();
        return instance;
    }

    public void printOutputDevices() {
        System.out.println("MIDI output devices:");
        for (int i = 0; i < outputNames.size(); i++) {
            System.out.println("  " + i + ": " + outputNames.get(i));
        }
    }

    public int numberOfOutputDevices() {
        return outputNames.size();
    }

    public String getOutputDeviceName(int index) {
        return outputNames.get(index);
    }
}
