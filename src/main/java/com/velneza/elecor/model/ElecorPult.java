/*
 * Holds one pult server's host and port in final fields, set by the constructor and read back
 * unchanged.
 */
package com.velneza.elecor.model;

/**
 * A pult server's defaults.
 */
public class ElecorPult {
    private final String ip;
    private final int port;

    public ElecorPult(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String ip() {
        return ip;
    }

    public int port() {
        return port;
    }
}
