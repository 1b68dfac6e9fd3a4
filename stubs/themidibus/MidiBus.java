/*
 * Replacement for themidibus' MidiBus, which no registry here serves: sends notes to the MIDI output
 * devices of javax.sound.midi that were added by their index, numbered as MidiIO lists them.
 */
package themidibus;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

public class MidiBus {

    final List<MidiDevice> devices = new ArrayList<MidiDevice>();
    final List<Receiver> receivers = new ArrayList<Receiver>();

    public MidiBus(Object parent) {
    }

    /**
     * Opens the index-th device that takes receivers and sends to it from then on; one that fails
     * to open is printed and not added.
     */
    public synchronized void addOutput(int index) {
        int found = 0;
        for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
            MidiDevice device;
            try {
                device = MidiSystem.getMidiDevice(info);
            } catch (MidiUnavailableException e) {
                continue;
            }
            if (device.getMaxReceivers() == 0 || found++ != index) continue;
            try {
                device.open();
                receivers.add(device.getReceiver());
                devices.add(device);
            } catch (MidiUnavailableException e) {
                System.out.println("MidiBus: cannot open " + info.getName() + ": " + e.getMessage());
            }
            return;
        }
        System.out.println("MidiBus: there is no output " + index);
    }

    public synchronized void clearOutputs() {
        for (Receiver receiver : receivers) receiver.close();
        for (MidiDevice device : devices) device.close();
        receivers.clear();
        devices.clear();
    }

    public void sendNoteOn(int channel, int pitch, int velocity) {
        send(ShortMessage.NOTE_ON, channel, pitch, velocity);
    }

    public void sendNoteOff(int channel, int pitch, int velocity) {
        send(ShortMessage.NOTE_OFF, channel, pitch, velocity);
    }

    synchronized void send(int command, int channel, int pitch, int velocity) {
        try {
            ShortMessage message = new ShortMessage(command, channel, pitch, velocity);
            for (Receiver receiver : receivers) receiver.send(message, -1);
        } catch (Exception e) {
            System.out.println("MidiBus: " + e.getMessage());
        }
    }
}
