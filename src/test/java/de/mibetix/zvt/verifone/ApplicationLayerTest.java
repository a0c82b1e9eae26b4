/*
 * Plays the terminal's side byte by byte over loopback. A ServerSocket accepts the connection
 * ApplicationLayer makes, read() takes one frame the register sent, and write() injects raw
 * terminal bytes, while transact() runs send() on another thread and returns the replies collected
 * for the request. Every test first takes the connection through start() or register(), because a
 * request made before the registration 06 00 is completed fails. Frames are compared as hex
 * strings of command, function, length and data, and replies by their classes only.
 */
package de.mibetix.zvt.verifone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.mibetix.zvt.verifone.apdu.APDU;
import de.mibetix.zvt.verifone.apdu.api.AbortAPDU;
import de.mibetix.zvt.verifone.apdu.api.CompletionAPDU;
import de.mibetix.zvt.verifone.apdu.api.DisconnectAPDU;
import de.mibetix.zvt.verifone.apdu.api.InitialisationAPDU;
import de.mibetix.zvt.verifone.apdu.api.IntermediateStatusInformationAPDU;
import de.mibetix.zvt.verifone.apdu.api.ResponseAPDU;
import de.mibetix.zvt.verifone.apdu.api.StatusEnquiryAPDU;
import de.mibetix.zvt.verifone.apdu.api.StatusInformationAPDU;
import de.mibetix.zvt.verifone.utils.ZvtCurreny;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Plays the terminal over a loopback socket against ApplicationLayer as a cash register builds it.
 */
class ApplicationLayerTest {

    private ServerSocket server;
    /**
     * Replaced by each start(), so after a drop it refers to the new connection.
     */
    private Socket socket;
    private DataInputStream in;
    /**
     * Created by the first start() of a test; later start() calls only accept the next connection.
     */
    private ApplicationLayer zvt;

    @BeforeEach
    void listen() throws IOException {
        // Port 0 lets the system pick a free port, which start() hands to the layer; backlog 1 on
        // the loopback address serves just the connection under test.
        this.server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // accept() fails after 20 s instead of hanging a test whose layer never connects.
        this.server.setSoTimeout(20000);
    }

    @AfterEach
    void close() throws IOException {
        this.zvt.shutdown();
        this.server.close();
    }

    @Test
    void transactionCollectsRepliesUpToCompletionOrAbort() throws Exception {
        // Neither initialisation nor status enquiry is requested, so the first request after
        // registration is the test's own.
        this.register(false, false);

        final CompletableFuture<List<APDU>> status = this.transact(new StatusEnquiryAPDU());
        assertEquals("05 01 00", this.read());
        // Acknowledgement 80 00 00 and a status information 04 0f with five data bytes, tag 29
        // then terminal id 12 34 56 78, in one write.
        this.write("80 00 00 04 0f 05 29 12 34 56 78");
        // The register acknowledges the status information, but the caller keeps waiting: the
        // transaction ends only at 06 0f or 06 1e.
        assertEquals("80 00 00", this.read());
        this.write("06 0f 00");
        assertEquals("80 00 00", this.read());
        // The terminal's acknowledgement itself comes back as the ResponseAPDU at the head of the
        // list.
        assertEquals(List.of(ResponseAPDU.class, StatusInformationAPDU.class, CompletionAPDU.class),
                types(status.get(10, TimeUnit.SECONDS)));

        final CompletableFuture<List<APDU>> aborted = this.transact(new StatusEnquiryAPDU());
        assertEquals("05 01 00", this.read());
        // Abort 06 1e with one result byte 6c ends the transaction just as a completion does.
        this.write("80 00 00 06 1e 01 6c");
        assertEquals("80 00 00", this.read());
        assertEquals(List.of(ResponseAPDU.class, AbortAPDU.class), types(aborted.get(10, TimeUnit.SECONDS)));
    }

    @Test
    void completionBeforeTheCallerWaitsStillWakesIt() throws Exception {
        this.register(false, false);
        final PrintStream out = System.out;
        // Holds the caller after queuing, so the terminal's completion is handled first.
        System.setOut(new PrintStream(out) {
            @Override
            public void println(final String line) {
                // Only lines in the form PhysicalLayer.print gives an outgoing frame, for instance
                // "SEND > 05 01 00", are held 500 ms; all other output passes unchanged.
                if (line.startsWith("SEND > ")) {
                    try {
                        Thread.sleep(500);
                    } catch (final InterruptedException e) {
                        // Sets the interrupt flag again, since sleep cleared it and println cannot
                        // throw InterruptedException.
                        Thread.currentThread().interrupt();
                    }
                }
                super.println(line);
            }
        });
        try {
            final CompletableFuture<List<APDU>> status = this.transact(new StatusEnquiryAPDU());
            assertEquals("05 01 00", this.read());
            // Acknowledgement and completion arrive in one write, while the held caller may not
            // yet be waiting for its reply.
            this.write("80 00 00 06 0f 00");
            assertEquals(List.of(ResponseAPDU.class, CompletionAPDU.class), types(status.get(10, TimeUnit.SECONDS)));
        } finally {
            // Puts the real stream back so the delay does not carry into later tests.
            System.setOut(out);
        }
    }

    @Test
    void sendThrowsUntilRegistrationCompletes() throws Exception {
        this.start(false, false);
        // The terminal side never answers this registration, so it stays pending.
        assertEquals("06 00 06 12 34 56 9e 09 78", this.read());
        // A request while registration is pending fails with IOException.
        assertThrows(IOException.class, () -> this.zvt.send(new StatusEnquiryAPDU(), 1000));
    }

    @Test
    void initialisationRunsAfterRegistrationAndReturnsToReady() throws Exception {
        // With requiredInitialisation set, the layer sends 06 93 on its own once registration
        // completes; initialise() answers it before the test's own enquiry goes out.
        this.register(true, false);
        this.initialise();

        final CompletableFuture<List<APDU>> status = this.transact(new StatusEnquiryAPDU());
        assertEquals("05 01 00", this.read());
        this.write("80 00 00 06 0f 00");
        assertEquals(List.of(ResponseAPDU.class, CompletionAPDU.class), types(status.get(10, TimeUnit.SECONDS)));
    }

    @Test
    void statusEnquiryGoesOutAfterIdleTicks() throws Exception {
        // With requiredStatusEnquiry set, a 05 01 goes out although no caller sends anything, and
        // the test answers it like any enquiry.
        this.register(false, true);
        assertEquals("05 01 00", this.read());
        this.write("80 00 00 04 0f 05 29 12 34 56 78");
        assertEquals("80 00 00", this.read());
        this.write("06 0f 00");
        assertEquals("80 00 00", this.read());
    }

    @Test
    void dropWakesCallerWithDisconnectAndRegistersAgain() throws Exception {
        this.register(true, false);
        this.initialise();
        final APDU apdu = new StatusEnquiryAPDU();
        final CompletableFuture<List<APDU>> status = this.transact(apdu);
        assertEquals("05 01 00", this.read());
        // Only the acknowledgement arrives before the close, so the caller's list holds the
        // ResponseAPDU and then the DisconnectAPDU for the drop.
        this.write("80 00 00");
        this.socket.close();
        assertEquals(List.of(ResponseAPDU.class, DisconnectAPDU.class), types(status.get(10, TimeUnit.SECONDS)));
        // start() keeps the existing layer and only accepts its new connection; registration runs
        // again from the beginning.
        this.register(true, false);
        // The next connection's initialisation replies are not added to the finished caller's APDU.
        this.initialise();
        final List<APDU> replies = new ArrayList<APDU>();
        apdu.copy(replies);
        // copy() still gives the same two replies as before the reconnect.
        assertEquals(List.of(ResponseAPDU.class, DisconnectAPDU.class), types(replies));
    }

    @Test
    void unknownFrameResetsTheLinkAndRegistersAgain() throws Exception {
        this.register(false, false);
        final CompletableFuture<List<APDU>> status = this.transact(new InitialisationAPDU("123456"));
        assertEquals("06 93 03 12 34 56", this.read());
        // 06 99 matches no known reply, so the layer drops the connection, and the test side's
        // read() sees end of stream, -1.
        this.write("06 99 00");
        assertEquals(-1, this.in.read());
        // The caller wakes with no replies at all, not even a DisconnectAPDU.
        assertEquals(List.of(), types(status.get(10, TimeUnit.SECONDS)));
        this.register(false, false);
    }

    @Test
    void framesSplitOrJoinedByTcpAreParsedWhole() throws Exception {
        this.register(false, false);
        final CompletableFuture<List<APDU>> status = this.transact(new StatusEnquiryAPDU());
        assertEquals("05 01 00", this.read());
        // Ack, intermediate status 04 ff 01 00, and the head of a status information 04 0f 05
        // whose data stops after 29 12.
        this.write("80 00 00 04 ff 01 00 04 0f 05 29 12");
        // The pauses give each write time to arrive on its own, so one frame is spread over
        // several reads.
        Thread.sleep(200);
        // The second status information has the extended length ff 02 00: two data bytes.
        this.write("34 56 78 04 0f ff 02 00 29");
        Thread.sleep(200);
        // 12 finishes the second status information's data; the completion follows in the same
        // write.
        this.write("12 06 0f 00");
        final List<APDU> replies = status.get(10, TimeUnit.SECONDS);
        assertEquals(List.of(ResponseAPDU.class, IntermediateStatusInformationAPDU.class,
                StatusInformationAPDU.class, StatusInformationAPDU.class, CompletionAPDU.class), types(replies));
        // The first status information's five data bytes are joined from two writes.
        assertArrayEquals(new byte[] {0x29, 0x12, 0x34, 0x56, 0x78}, ((StatusInformationAPDU) replies.get(2)).getData());
        // For the extended-length frame, getData() starts with the two length bytes 02 00,
        // followed by the data 29 12.
        assertArrayEquals(new byte[] {0x02, 0x00, 0x29, 0x12}, ((StatusInformationAPDU) replies.get(3)).getData());
    }

    /**
     * Creates and starts the layer on the first call only; every call then accepts the next
     * connection the layer makes.
     */
    private void start(final boolean requiredInitialisation, final boolean requiredStatusEnquiry) throws IOException {
        if (this.zvt == null) {
            this.zvt = new ApplicationLayer("localhost", this.server.getLocalPort(), false, "123456", ZvtCurreny.EUR,
                    false, requiredInitialisation, requiredStatusEnquiry);
            this.zvt.start();
        }
        this.socket = this.server.accept();
        // A frame the register never sends fails the read after 30 s instead of blocking the test.
        this.socket.setSoTimeout(30000);
        // Disables Nagle's algorithm so each small write goes out at once instead of being held to
        // be joined with the next.
        this.socket.setTcpNoDelay(true);
        this.in = new DataInputStream(this.socket.getInputStream());
    }

    /**
     * Takes the connection and completes the registration: password 12 34 56, config 9e (amount
     * not editable), currency 09 78.
     */
    private void register(final boolean requiredInitialisation, final boolean requiredStatusEnquiry)
            throws IOException {
        this.start(requiredInitialisation, requiredStatusEnquiry);
        assertEquals("06 00 06 12 34 56 9e 09 78", this.read());
        // Ack and completion in one write; the register answers the completion with its own 80 00
        // 00.
        this.write("80 00 00 06 0f 00");
        assertEquals("80 00 00", this.read());
    }

    /**
     * Answers the initialisation that follows the registration with an intermediate status and a
     * completion.
     */
    private void initialise() throws IOException {
        assertEquals("06 93 03 12 34 56", this.read());
        // Ack and an intermediate status 04 ff with one data byte 00; the completion is written
        // only after the register acknowledges that.
        this.write("80 00 00 04 ff 01 00");
        assertEquals("80 00 00", this.read());
        this.write("06 0f 00");
        assertEquals("80 00 00", this.read());
    }

    private CompletableFuture<List<APDU>> transact(final APDU apdu) {
        // send() runs on the common pool so the test thread stays free to play the terminal; a
        // checked exception becomes IllegalStateException, which get() reports wrapped in an
        // ExecutionException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                this.zvt.send(apdu, 15000);
            } catch (final IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
            final List<APDU> replies = new ArrayList<APDU>();
            // Runs after send() returns and takes the replies collected for this APDU.
            apdu.copy(replies);
            return replies;
        });
    }

    /**
     * Reduces replies to their classes so whole lists can be compared with assertEquals.
     */
    private static List<Class<?>> types(final List<APDU> apdus) {
        final List<Class<?>> types = new ArrayList<Class<?>>();
        apdus.forEach(apdu -> types.add(apdu.getClass()));
        return types;
    }

    /**
     * Reads one frame from the register, as hex.
     */
    private String read() throws IOException {
        final StringBuilder sb = new StringBuilder();
        // Command and function, then one length byte and that many data bytes: "05 01 00" has
        // none, "06 93 03 12 34 56" has three. readUnsignedByte throws EOFException if the
        // register closes mid-frame.
        sb.append(String.format("%02x %02x", this.in.readUnsignedByte(), this.in.readUnsignedByte()));
        final int length = this.in.readUnsignedByte();
        sb.append(String.format(" %02x", length));
        for (int i = 0; i < length; i++) {
            sb.append(String.format(" %02x", this.in.readUnsignedByte()));
        }
        return sb.toString();
    }

    private void write(final String hex) throws IOException {
        // Takes space-separated hex pairs; the byte cast turns "ff" (255) into -1, which write()
        // sends as 0xff.
        final String[] bytes = hex.split(" ");
        final byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) Integer.parseInt(bytes[i], 16);
        }
        // All bytes go out in one write, though TCP may still split or join them on the way.
        this.socket.getOutputStream().write(data);
    }
}
