/*
 * Device stand-in for a MIDI output port, which this machine does not have: a virtual MIDI cable,
 * served to javax.sound.midi by its Provider. It prints each message that it receives and passes
 * it on to the receivers set on its transmitters.
 */
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * One instance, CABLE, is shared by every caller; each receiver it hands out prints a message and
 * then forwards it to the receiver set on each listed transmitter.
 */
public class VirtualMidiCable implements MidiDevice {

    static final Info INFO = new Info("Virtual MIDI cable", "stand-in", "prints and passes on what it receives", "1.0") { };
    static final VirtualMidiCable CABLE = new VirtualMidiCable();

    final List<Receiver> receivers = new CopyOnWriteArrayList<Receiver>();
    final List<Transmitter> transmitters = new CopyOnWriteArrayList<Transmitter>();
    boolean open;

    /**
     * Serves the one cable to javax.sound.midi, named in META-INF/services.
     */
    public static class Provider extends MidiDeviceProvider {

        public MidiDevice.Info[] getDeviceInfo() {
            return new MidiDevice.Info[] { INFO };
        }

        public MidiDevice getDevice(MidiDevice.Info info) {
            if (info != INFO) throw new IllegalArgumentException("not this provider's device: " + info);
            return CABLE;
        }
    }

    public Info getDeviceInfo() {
        return INFO;
    }

    public void open() {
        open = true;
    }

    /**
     * Only the flag changes here: the receivers and transmitters already handed out stay listed
     * and keep working, unlike the MidiDevice contract, where closing a device closes them all.
     */
    public void close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public long getMicrosecondPosition() {
        return -1;
    }

    public int getMaxReceivers() {
        return -1;
    }

    public int getMaxTransmitters() {
        return -1;
    }

    public Receiver getReceiver() {
        Receiver receiver = new Receiver() {
            public void send(MidiMessage message, long timeStamp) {
                print(message);
                for (Transmitter transmitter : transmitters) {
                    if (transmitter.getReceiver() != null) transmitter.getReceiver().send(message, timeStamp);
                }
            }

            // Closing only takes the receiver off the list, and send still works afterwards,
            // whereas a closed javax.sound.midi Receiver throws IllegalStateException on send.
            public void close() {
                receivers.remove(this);
            }
        };
        receivers.add(receiver);
        return receiver;
    }

    public List<Receiver> getReceivers() {
        return receivers;
    }

    public Transmitter getTransmitter() {
        Transmitter transmitter = new Transmitter() {
            Receiver receiver;

            public void setReceiver(Receiver receiver) {
                this.receiver = receiver;
            }

            public Receiver getReceiver() {
                return receiver;
            }

            public void close() {
                transmitters.remove(this);
            }
        };
        transmitters.add(transmitter);
        return transmitter;
    }

    public List<Transmitter> getTransmitters() {
        return transmitters;
    }

    static void print(MidiMessage message) {
        if (!(message instanceof ShortMessage)) {
            System.out.println("MIDI cable: message of " + message.getLength() + " bytes");
            return;
        }
        ShortMessage note = (ShortMessage) message;
        String command = note.getCommand() == ShortMessage.NOTE_ON ? "note on"
            : note.getCommand() == ShortMessage.NOTE_OFF ? "note off" : "command " + note.getCommand();
        System.out.println("MIDI cable: " + command + ", channel " + (note.getChannel() + 1)
            + ", pitch " + note.getData1() + ", velocity " + note.getData2());
    }
}
