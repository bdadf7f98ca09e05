/*
 * Keeps one TCP link to a host and port on a background thread, and sends packets through a
 * separate single-thread executor. The link thread sleeps on a shared lock until start or
 * setNewServer asks for a connection. It then connects and reads until the stream ends or fails,
 * posting each chunk and each up or down change to MainActivity on the main looper. Host, port,
 * socket and both flags are shared by the threads and touched only under that lock.
 */
package com.velneza.elecor.utils;

import android.content.Context;
import android.os.Handler;

import com.velneza.elecor.activity.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The TCP link to the server, on its own thread. It reports the link's state and what it reads
 * to MainActivity on the main looper; a lost link waits for setNewServer to connect again.
 */
public class ClientController implements Runnable {
    /**
     * Connect timeout in milliseconds, so an unreachable host gives up after 10 s.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    private final Handler mainHandler;
    /**
     * One worker thread, so packets leave in the order setNewLocation was called and writes never
     * overlap.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final Object lock = new Object();
    private String host;
    private int port;
    private Socket socket;
    private boolean isRunning;
    private boolean isConnectRequested;

    public ClientController(Context context, String host, int port) {
        this.mainHandler = new Handler(context.getMainLooper());
        this.host = host;
        this.port = port;
    }

    public void start() {
        synchronized (lock) {
            isRunning = true;
            isConnectRequested = true;
        }
        new Thread(this, "ClientController").start();
    }

    public void stop() {
        synchronized (lock) {
            isRunning = false;
            // Closing the socket makes a blocked read in run throw, and notifyAll wakes a waiting
            // loop, so the thread sees isRunning false and returns.
            close();
            lock.notifyAll();
        }
        sender.shutdown();
    }

    /**
     * Sends the bytes, in the order given, while the link is up.
     */
    public void setNewLocation(final byte[] bytes) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                Socket current;
                // The socket is copied under the lock but written outside it, so a slow write
                // doesn't hold up setNewServer or the link thread.
                synchronized (lock) {
                    current = socket;
                }
                // With no link up the packet is dropped, not kept for later.
                if (current == null)
                    return;
                try {
                    current.getOutputStream().write(bytes);
                    current.getOutputStream().flush();
                } catch (IOException e) {
                    // Closing the socket ends the run loop's read, which then reports the link as
                    // down.
                    closeQuietly(current);
                }
            }
        });
    }

    /**
     * Moves to another server, or connects again when the link was lost.
     */
    public void setNewServer(String host, int port) {
        synchronized (lock) {
            if (!host.equals(this.host) || port != this.port) {
                this.host = host;
                this.port = port;
                close();
            }
            // Set even while the link is up, so once that link is lost the loop connects again at
            // once.
            isConnectRequested = true;
            lock.notifyAll();
        }
    }

    @Override
    public void run() {
        while (true) {
            String currentHost;
            int currentPort;
            synchronized (lock) {
                // A failed or lost link ends up waiting here until setNewServer or stop is called.
                while (isRunning && !isConnectRequested) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!isRunning)
                    return;
                isConnectRequested = false;
                currentHost = host;
                currentPort = port;
            }
            Socket current = new Socket();
            try {
                current.connect(new InetSocketAddress(currentHost, currentPort), CONNECT_TIMEOUT);
                synchronized (lock) {
                    // The server may have changed, or stop may have run, during the connect; the
                    // new socket is then dropped and the loop takes the pending request.
                    if (!isRunning || !currentHost.equals(host) || currentPort != port) {
                        closeQuietly(current);
                        continue;
                    }
                    socket = current;
                    // A request made while connecting is already served.
                    isConnectRequested = false;
                }
                postConnectedStatus(true);
                read(current.getInputStream());
            } catch (IOException ignored) {
            }
            closeQuietly(current);
            synchronized (lock) {
                // Cleared only if it still holds this socket, since stop or setNewServer may
                // already have cleared it.
                if (socket == current)
                    socket = null;
                if (!isRunning)
                    return;
            }
            // Also posted after a failed connect, so the screen shows the link down either way.
            postConnectedStatus(false);
        }
    }

    private void read(InputStream in) throws IOException {
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0) {
            // Each chunk is decoded alone and may hold part of an answer or several; the main
            // thread gets them in arrival order.
            final char[] chars = new String(buffer, 0, count, StandardCharsets.UTF_8).toCharArray();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.parseReadedBytes(chars);
                }
            });
        }
    }

    private void postConnectedStatus(final boolean isConnected) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.updateConnectedStatus(isConnected);
            }
        });
    }

    private void close() {
        if (socket != null) {
            closeQuietly(socket);
            socket = null;
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
