/*
 * Pairs a tracker server's host and port with the protocol object that builds its packets and
 * reads its answers. All three fields are final and set once by the constructor.
 */
package com.velneza.elecor.model;

import com.velneza.elecor.interfaces.TrackerProtocol;

/**
 * A tracker server's defaults and the protocol it speaks.
 */
public class Tracker {
    private final String ip;
    private final int port;
    private final TrackerProtocol protocol;

    public Tracker(String ip, int port, TrackerProtocol protocol) {
        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
    }

    public String ip() {
        return ip;
    }

    public int port() {
        return port;
    }

    /**
     * Callers build every packet for this server through this object.
     */
    public TrackerProtocol protocol() {
        return protocol;
    }
}
