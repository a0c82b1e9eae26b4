/*
 * Base for messages received from the terminal. parseAPDU picks the subclass from the command and
 * function codes, ApplicationLayer attaches the frame's data with setData, and any attempt to
 * build the message for sending throws.
 */
package de.mibetix.zvt.verifone.apdu;

import de.mibetix.zvt.verifone.apdu.api.AbortAPDU;
import de.mibetix.zvt.verifone.apdu.api.CompletionAPDU;
import de.mibetix.zvt.verifone.apdu.api.IntermediateStatusInformationAPDU;
import de.mibetix.zvt.verifone.apdu.api.PrintBlockTextAPDU;
import de.mibetix.zvt.verifone.apdu.api.PrintLineAPDU;
import de.mibetix.zvt.verifone.apdu.api.ResponseAPDU;
import de.mibetix.zvt.verifone.apdu.api.StatusInformationAPDU;

import java.io.IOException;

public abstract class ReadOnlyAPDU extends APDU {

    /**
     * Frame body as received, extended length bytes included; null for a zero-length frame.
     */
    private byte[] data = null;
    /**
     * Length byte as received; 0xff means the data starts with two more length bytes, low first.
     */
    private final int length;

    public ReadOnlyAPDU(final int command, final int function, final int length) {
        super(command, function);
        this.length = length;
    }

    @Override
    public byte[] buildRawAPDU() throws IOException {
        // Received messages cannot be serialised, so framing one with buildAPDU fails with this
        // exception.
        throw new IOException("read only apdu.");
    }

    public void setData(final byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return this.data;
    }

    public int getLength() {
        return this.length;
    }

    /**
     * Returns null for any pair not listed here, and ApplicationLayer resets the link on such a
     * frame during a handshake or an exchange. For example, command 0x06 with function 0x0f gives
     * a CompletionAPDU.
     */
    public static ReadOnlyAPDU parseAPDU(final int command, final int function, final int length) {

        if ((command == 0x80) && (function == 0x00)) {
            return new ResponseAPDU(length);
        }
        else if ((command == 0x06) && (function == 0x1e)) {
            return new AbortAPDU(length);
        }
        else if ((command == 0x06) && (function == 0x0f)) {
            return new CompletionAPDU(length);
        }
        else if ((command == 0x06) && (function == 0xd1)) {
            return new PrintLineAPDU(length);
        }
        else if ((command == 0x06) && (function == 0xd3)) {
            return new PrintBlockTextAPDU(length);
        }
        else if ((command == 0x04) && (function == 0x0f)) {
            return new StatusInformationAPDU(length);
        }
        else if ((command == 0x04) && (function == 0xff)) {
            return new IntermediateStatusInformationAPDU(length);
        } else {
            return null;
        }
    }

}
