/*
 * Replacement for oscP5's OscMessage, which no registry here serves: an OSC address with its
 * arguments, sent by OscP5 through JavaOSC.
 */
package oscP5;

import java.util.ArrayList;
import java.util.List;

public class OscMessage {

    final String address;
    final List<Object> arguments = new ArrayList<Object>();

    public OscMessage(String address) {
        this.address = address;
    }

    public void add(float argument) {
        arguments.add(argument);
    }
}
