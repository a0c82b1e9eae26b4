/*
 * Turns the byte stream from PhysicalLayer into frames for ApplicationLayer, and hands queued
 * APDUs to PhysicalLayer one per idle tick. onData runs a byte-by-byte state machine through
 * command, function, length and data, and keeps its position across calls, so frames can arrive
 * split or batched in any way. Any thread can queue outgoing APDUs through send, but they are
 * released only in STATE_SYNC, between incoming frames. A disconnect empties the queue and stops
 * parsing until the next connect.
 */
package de.mibetix.zvt.verifone;

import de.mibetix.zvt.verifone.apdu.APDU;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class LinkLayer {

    public static final int STATE_INIT = 0;
    public static final int STATE_SYNC = 1;
    public static final int STATE_COMMAND = 2;
    public static final int STATE_FUNCTION = 3;
    public static final int STATE_DATA = 4;

    /**
     * Shared between callers of send and the idle loop, so every access locks it.
     */
    private final Vector<APDU> queue = new Vector<APDU>();
    private int state = LinkLayer.STATE_INIT;
    /**
     * The frame being parsed; kept with the state, so a frame split over several blocks is
     * rejoined. size counts the bytes after the length byte, two more length bytes included.
     */
    private int command = 0, function = 0, length = 0, pos = 0, size = 0;
    private final ByteArrayOutputStream baos = new ByteArrayOutputStream();

    private PhysicalLayer physicalLayer;
    private ApplicationLayer applicationLayer;

    public LinkLayer(final ApplicationLayer applicationLayer, final String hostname, final int port, final boolean debug) {
        super();
        this.physicalLayer = new PhysicalLayer(this, hostname, port, debug);
        this.applicationLayer = applicationLayer;
    }

    public void onConnect() {
        this.applicationLayer.onConnect();
        // Set after the application's onConnect, so the registration queued there is released only
        // on a later idle tick.
        this.state = STATE_SYNC;
    }

    public void onData(final byte[] data) {

        // Bytes that arrive before a connect or after a disconnect are dropped.
        if (this.state > STATE_INIT) {
            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            int b;
            while ((b = bais.read()) != -1) {
                switch (this.state) {

                    case STATE_SYNC:
                        this.command = b;
                        this.state = STATE_COMMAND;
                        break;

                    case STATE_COMMAND:
                        this.function = b;
                        this.state = STATE_FUNCTION;
                        break;

                    case STATE_FUNCTION:
                        this.length = b;
                        this.size = b;
                        // A length byte of zero completes the frame at once, and null is handed on
                        // instead of an empty array.
                        if (this.length > 0) {
                            this.pos = 0;
                            this.baos.reset();
                            this.state = STATE_DATA;
                        } else {
                            this.applicationLayer.onApdu(this.command, this.function, this.length, null);
                            this.state = STATE_SYNC;
                        }
                        break;

                    case STATE_DATA:
                        this.baos.write(b);
                        this.pos++;
                        // Worked example: a length byte of 0xff followed by data bytes 0x10 0x01
                        // gives size 2 + 16 + 256 = 274, so 272 more bytes are read.
                        if ((this.length == 0xff) && (this.pos == 2)) {
                            // length 0xff: the first two data bytes, low byte first, give the
                            // length of the rest; the data handed on keeps them
                            final byte[] extended = this.baos.toByteArray();
                            this.size = 2 + (extended[0] & 0xff) + ((extended[1] & 0xff) << 8);
                        }
                        if (this.pos < this.size) {
                            // more data to come
                        } else {
                            // The length byte as received is passed on, 0xff for extended frames,
                            // rather than size.
                            this.applicationLayer.onApdu(this.command, this.function, this.length, this.baos.toByteArray());
                            this.state = STATE_SYNC;
                        }
                        break;
                }
            }
        }
    }

    public void onIdle() {

        // Sending is held back while a frame is being received, and at most one APDU leaves per
        // tick.
        if (this.state == STATE_SYNC) {
            APDU apdu = null;
            synchronized (this.queue) {
                if (this.queue.size() > 0) {
                    apdu = this.queue.remove(0);
                }
            }
            if (apdu != null) {
                this.physicalLayer.send(apdu);
            }
        }
        // Runs on every tick, whatever the state, so the application's deadline and idle count
        // keep going.
        this.applicationLayer.onIdle();
    }

    public void onDisconnect() {
        // Back in STATE_INIT, onData ignores input and any half-parsed frame is abandoned; the
        // next connect restarts at STATE_SYNC.
        this.state = STATE_INIT;
        synchronized (this.queue) {
            if (this.queue.size() > 0) {
                this.queue.clear();
            }
        }
        this.applicationLayer.onDisconnect();
    }

    public void send(final APDU apdu) {
        synchronized (this.queue) {
            this.queue.add(apdu);
        }
    }

    public void start() {
        this.physicalLayer.start();
    }

    public void reset() {
        this.physicalLayer.reset();
    }

    public void shutdown() {
        this.physicalLayer.shutdown();
    }
}
