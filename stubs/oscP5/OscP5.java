/*
 * Replacement for oscP5's OscP5, which no registry here serves: listens on a UDP port and sends
 * OSC messages over UDP, both through JavaOSC.
 */
package oscP5;

import java.net.InetAddress;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.transport.OSCPortIn;
import com.illposed.osc.transport.OSCPortOut;

import netP5.NetAddress;

public class OscP5 {

    OSCPortIn in;

    public OscP5(Object parent, int port) {
        try {
            in = new OSCPortIn(port);
            in.startListening();
        } catch (Exception e) {
            System.out.println("OscP5: cannot listen on port " + port + ": " + e);
        }
    }

    /**
     * Sends the message to the address; a failure is printed and the caller goes on.
     */
    public void send(OscMessage message, NetAddress target) {
        try {
            OSCPortOut out = new OSCPortOut(InetAddress.getByName(target.address()), target.port());
            try {
                out.send(new OSCMessage(message.address, message.arguments));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            System.out.println("OscP5: cannot send " + message.address + " to " + target.address() + ":" + target.port() + ": " + e);
        }
    }
}
