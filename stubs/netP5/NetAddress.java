/*
 * Replacement for netP5's NetAddress, which no registry here serves: the host and UDP port that
 * OscP5 sends to.
 */
package netP5;

public class NetAddress {

    final String address;
    final int port;

    public NetAddress(String address, int port) {
        this.address = address;
        this.port = port;
    }

    public String address() {
        return address;
    }

    public int port() {
        return port;
    }
}
