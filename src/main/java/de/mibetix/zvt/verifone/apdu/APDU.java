/*
 * Base of every message: it holds the command and function codes and a list of APDUs appended as
 * replies. buildAPDU frames the body from buildRawAPDU as command, function, a length byte and the
 * data. The helper methods let subclasses encode and decode packed decimal digits, text ended by a
 * stop byte, and fixed-length strings.
 */
package de.mibetix.zvt.verifone.apdu;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;

public abstract class APDU {

    public static final int EVENT_CONNECT = 0;
    public static final int EVENT_DATA = 1;
    public static final int EVENT_IDLE = 2;
    public static final int EVENT_DISCONNECT = 3;
    public static final int EVENT_APDU = 4;

    /**
     * Replies collected for a request; ApplicationLayer appends them while a caller waits, and
     * copy reads them out.
     */
    private final ArrayList<APDU> apdus = new ArrayList<APDU>();

    private final int command;
    private final int function;

    public APDU(final int command, final int function) {
        super();
        this.command = command;
        this.function = function;
    }

    /**
     * For command c, function f and a three-byte body, the result is five bytes: c, f, 3, then the
     * body.
     */
    public static byte[] buildAPDU(final APDU apdu) throws IOException {

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(apdu.getCommand());
        baos.write(apdu.getFunction());
        final byte[] byteArray = apdu.buildRawAPDU();
        baos.write(byteArray.length);
        baos.write(byteArray);

        return baos.toByteArray();
    }

    public abstract byte[] buildRawAPDU() throws IOException;

    /**
     * Each pair of characters is parsed as a decimal number and written as one byte, so "1234"
     * gives bytes 12 and 34; a trailing odd character is ignored.
     */
    public void write(final OutputStream out, final String s) throws IOException {

        for (int i = 0; i < (s.length() / 2); i++) {

            out.write(Integer.parseInt(s.substring(i * 2, (i * 2) + 2)));
        }
    }

    /**
     * Packs the lowest digits decimal digits of n two per byte, high nibble first: n = 1234 with 4
     * digits gives 0x12 0x34, and higher digits of n are dropped. With an odd count, the half byte
     * of the last digit is never written.
     */
    public void write(final OutputStream out, final long n, final int digits) throws IOException {

        if (digits > 0) {
            int pos = 0;
            int b = 0;
            for (int k = digits - 1; k >= 0; k--) {
                final long p = (long) Math.pow(10, k);
                final long d = (n / p) % 10;
                if (pos == 0) {
                    b = ((int) d) << 4;
                    pos = 1;
                } else {
                    b = b + ((int) d);
                    out.write(b);
                    pos = 0;
                }
            }
        }
    }

    /**
     * Reverses the packed write by reading one byte per two digits, high nibble first, so 0x12
     * 0x34 with 4 digits gives 1234.
     */
    public long read(final InputStream in, final int digits) throws IOException {

        long num = 0;
        if (digits > 0) {
            int pos = 0;
            int b = 0;
            for (int k = digits - 1; k >= 0; k--) {
                final long p = (long) Math.pow(10, k);
                if (pos == 0) {
                    b = in.read();
                    num = num + ((b >> 4) * p);
                    pos = 1;
                } else {
                    num = num + ((b & 0x0f) * p);
                    pos = 0;
                }
            }
            return num;
        } else {
            return num;
        }
    }

    /**
     * Collects bytes as chars, one byte per char, until the stop byte and returns them without it;
     * returns null if the available bytes run out before the stop byte.
     */
    public String terminate(final InputStream is, final int stop) throws IOException {

        final StringBuffer sb = new StringBuffer();
        int b;
        while (is.available() > 0) {
            b = is.read();
            if (b == -1) {
                break;
            } else if (b == stop) {
                return new String(sb);
            } else {
                sb.append((char) b);
            }
        }
        return null;
    }

    /**
     * Returns how many bytes were consumed, the stop byte included; if no stop byte is found, it
     * returns the count of all bytes that were available.
     */
    public int skip(final InputStream is, final int stop) throws IOException {

        int c = 0;
        int b;
        while (is.available() > 0) {
            b = is.read();
            if (b == -1) {
                break;
            } else {
                c++;
                if (b == stop) {
                    return c;
                }
            }
        }
        return c;
    }

    public String read(final InputStream is, final int len, final Charset charset) throws IOException {

        if (len > 0) {

            final byte[] buffer = new byte[len];
            final int length = is.read(buffer);
            // A single read must deliver all len bytes; a shorter read throws EOFException.
            if (length == -1 || length != len) {
                throw new EOFException();
            } else {
                if (length > 0) {
                    return new String(buffer, charset);
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    public void append(final APDU apdu) {
        this.apdus.add(apdu);
    }

    public void copy(final Collection<APDU> collection) {
        collection.addAll(this.apdus);
    }

    public int getCommand() {
        return this.command;
    }

    public int getFunction() {
        return this.function;
    }

}
