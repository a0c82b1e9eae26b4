package de.mibetix.zvt.verifone;

import de.mibetix.zvt.verifone.apdu.APDU;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * The TCP side, and the thread all three layers run on: connects, hands each block of bytes read
 * to the link layer, ticks it whenever a short read poll finds nothing, and connects again after
 * a pause when the connection closes or cannot be made.
 */
public class PhysicalLayer implements Runnable {

    /**
     * Read poll in milliseconds; each poll that finds nothing is one idle tick.
     */
    private static final int POLL = 1;
    /**
     * Milliseconds to wait for the connect; RECONNECT_PAUSE is the pause, also in milliseconds,
     * before the next try.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final long RECONNECT_PAUSE = 1000;

    private final LinkLayer linkLayer;
    private final String hostname;
    private final int port;
    private final boolean debug;

    private volatile boolean running = false;
    /**
     * Replaced on every connection attempt and read from other threads, so readers take a local
     * copy first.
     */
    private volatile Socket socket = null;
    private Thread thread = null;

    public PhysicalLayer(final LinkLayer linkLayer, final String hostname, final int port, final boolean debug) {
        super();
        this.linkLayer = linkLayer;
        this.hostname = hostname;
        this.port = port;
        this.debug = debug;
    }

    public synchronized void start() {
        if (this.thread == null) {
            this.running = true;
            // Only the first call starts a thread; shutdown keeps the reference, so a later start
            // does nothing.
            this.thread = new Thread(this, "zvt-" + this.hostname + ":" + this.port);
            this.thread.start();
        }
    }

    @Override
    public void run() {
        final byte[] buffer = new byte[4096];
        while (this.running) {
            final Socket socket = new Socket();
            // Published before connecting, so reset or shutdown can close a socket that is still
            // connecting.
            this.socket = socket;
            boolean connected = false;
            try {
                socket.connect(new InetSocketAddress(this.hostname, this.port), PhysicalLayer.CONNECT_TIMEOUT);
                socket.setSoTimeout(PhysicalLayer.POLL);
                connected = true;
                this.linkLayer.onConnect();
                final InputStream in = socket.getInputStream();
                while (this.running) {
                    final int n;
                    try {
                        n = in.read(buffer);
                    } catch (final SocketTimeoutException e) {
                        this.linkLayer.onIdle();
                        continue;
                    }
                    if (n == -1) {
                        break;
                    }
                    // The buffer is reused by the next read, so the link layer gets its own copy.
                    final byte[] data = Arrays.copyOf(buffer, n);
                    this.print("RECV", data);
                    this.linkLayer.onData(data);
                }
            } catch (final IOException e) {
                if (this.debug) {
                    System.out.println("PhysicalLayer " + e);
                }
            }
            this.close(socket);
            // onDisconnect follows only a completed onConnect, so the link layer sees the two in
            // pairs.
            if (connected) {
                this.linkLayer.onDisconnect();
            }
            // No pause once shutdown has been called.
            if (this.running) {
                try {
                    Thread.sleep(PhysicalLayer.RECONNECT_PAUSE);
                } catch (final InterruptedException e) {
                    // shutdown() interrupts the pause
                }
            }
        }
    }

    /**
     * Writes the framed APDU; a failed write drops the connection, so it is made again.
     */
    public void send(final APDU apdu) {
        final Socket socket = this.socket;
        try {
            final byte[] data = APDU.buildAPDU(apdu);
            this.print("SEND", data);
            socket.getOutputStream().write(data);
        } catch (final IOException e) {
            System.out.println("PhysicalLayer " + e);
            // Closing makes the reading thread's read fail, so it reports the disconnect and
            // connects again.
            this.close(socket);
        }
    }

    /**
     * Drops the connection; the thread notices, reports the disconnect and connects again. Never
     * waits for the thread, which may be the caller.
     */
    public void reset() {
        this.close(this.socket);
    }

    /**
     * Drops the connection and ends the thread for good.
     */
    public synchronized void shutdown() {
        this.running = false;
        this.close(this.socket);
        // The interrupt ends the reconnect pause at once; when the thread itself shuts down, there
        // is nothing to interrupt.
        if ((this.thread != null) && (this.thread != Thread.currentThread())) {
            this.thread.interrupt();
        }
    }

    private void close(final Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (final IOException e) {
                // already closed
            }
        }
    }

    private void print(final String prefix, final byte[] data) {
        if (this.debug) {
            final StringBuilder sb = new StringBuilder(prefix).append(" >");
            for (final byte b : data) {
                sb.append(String.format(" %02x", b & 0xff));
            }
            System.out.println(sb);
        }
    }
}
