/*
 * A plain stand-in for a ZVT payment terminal, not a terminal: it answers only the commands that
 * this project sends (registration 06 00, status enquiry 05 01, initialisation 06 93), with no
 * amounts, cards or passwords of its own, and aborts anything else.
 *
 * Run with the JDK's single-file launch: java stubs/Terminal.java <port> <terminal id>
 * It listens on localhost only and serves one cash register at a time.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Terminal {

    private final long terminalId;
    private long trace = 0;
    private DataInputStream in;
    private OutputStream out;

    public Terminal(final long terminalId) {
        this.terminalId = terminalId;
    }

    public static void main(final String[] args) throws IOException {
        final Terminal terminal = new Terminal(Long.parseLong(args[1]));
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress())) {
            System.out.println("terminal " + args[1] + " listening on " + server.getLocalSocketAddress());
            while (true) {
                try (Socket socket = server.accept()) {
                    System.out.println("register connected from " + socket.getRemoteSocketAddress());
                    terminal.serve(socket);
                } catch (final IOException e) {
                    System.out.println("register dropped: " + e);
                }
            }
        }
    }

    private void serve(final Socket socket) throws IOException {
        this.in = new DataInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
        while (true) {
            final int command = this.in.readUnsignedByte();
            final int function = this.in.readUnsignedByte();
            // The data is read and discarded, so any password sent with 06 00 or 06 93 is accepted
            // here, whereas a ZVT terminal checks it. An extended length ff xx xx is also read as
            // 255 data bytes.
            this.in.readFully(new byte[this.in.readUnsignedByte()]);
            System.out.printf("command %02x %02x%n", command, function);
            this.out.write(new byte[] {(byte) 0x80, 0x00, 0x00});
            final int code = (command << 8) | function;
            if (code == 0x0501) {
                this.reply(0x04, 0x0f, this.statusInformation());
            } else if (code == 0x0693) {
                this.reply(0x04, 0xff, new byte[] {0x00});
                this.reply(0x06, 0xd3, this.printBlock());
            }
            if ((code == 0x0600) || (code == 0x0501) || (code == 0x0693)) {
                this.reply(0x06, 0x0f, new byte[0]);
            } else {
                // Any other command gets an abort 06 1e with no data, whereas a ZVT terminal's
                // abort carries a result code byte, as in the tests' 06 1e 01 6c.
                this.reply(0x06, 0x1e, new byte[0]);
            }
        }
    }

    /**
     * Sends one reply and waits for the register's acknowledgement 80 00 00.
     */
    private void reply(final int command, final int function, final byte[] data) throws IOException {
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(command);
        frame.write(function);
        frame.write(data.length);
        frame.write(data);
        this.out.write(frame.toByteArray());
        final byte[] ack = new byte[3];
        this.in.readFully(ack);
        if ((ack[0] != (byte) 0x80) || (ack[1] != 0x00)) {
            throw new IOException(String.format("expected 80 00, got %02x %02x", ack[0], ack[1]));
        }
    }

    private byte[] statusInformation() {
        final LocalDateTime now = LocalDateTime.now();
        this.trace++;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(0x29);
        bcd(data, this.terminalId, 8);
        data.write(0x0b);
        bcd(data, this.trace, 6);
        data.write(0x0d);
        bcd(data, now.getMonthValue() * 100 + now.getDayOfMonth(), 4);
        data.write(0x0c);
        bcd(data, now.getHour() * 10000 + now.getMinute() * 100 + now.getSecond(), 6);
        return data.toByteArray();
    }

    /**
     * A receipt in the layout of a print text block: a 06 container holding the receipt type
     * 1f 07 and a 25 list of text attributes 09 and lines 07 of 30 characters.
     */
    private byte[] printBlock() {
        this.trace++;
        final String[] lines = {
            "Initialisierung",
            "T-ID " + this.terminalId,
            LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")),
            String.format("TA-Nr. %06d", this.trace),
        };
        final ByteArrayOutputStream texts = new ByteArrayOutputStream();
        texts.write(0x09);
        texts.write(0x01);
        texts.write(0x00);
        for (final String line : lines) {
            texts.write(0x07);
            texts.write(30);
            texts.writeBytes(String.format("%-30s", line).getBytes(StandardCharsets.US_ASCII));
        }
        final ByteArrayOutputStream receipt = new ByteArrayOutputStream();
        receipt.writeBytes(new byte[] {0x1f, 0x07, 0x01, 0x03, 0x25});
        length(receipt, texts.size());
        receipt.writeBytes(texts.toByteArray());
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(0x06);
        length(data, receipt.size());
        data.writeBytes(receipt.toByteArray());
        return data.toByteArray();
    }

    private static void length(final ByteArrayOutputStream out, final int length) {
        if (length > 0x7f) {
            out.write(0x81);
        }
        out.write(length);
    }

    private static void bcd(final ByteArrayOutputStream out, final long n, final int digits) {
        for (int k = digits - 2; k >= 0; k -= 2) {
            final long pair = (n / (long) Math.pow(10, k)) % 100;
            out.write((int) (((pair / 10) << 4) | (pair % 10)));
        }
    }
}
