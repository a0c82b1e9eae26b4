/*
 * Builds the initialisation request: for password "123456" the frame is 06 93 03 12 34 56, with
 * the six digits packed as BCD into three bytes.
 */
package de.mibetix.zvt.verifone.apdu.api;

import de.mibetix.zvt.verifone.apdu.APDU;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Outgoing message 0x06 0x93 that carries the password as 3 BCD bytes.
 */
public class InitialisationAPDU extends APDU {
    public static final int COMMAND = 0x06;

    public static final int FUNCTION = 0x93;

    private final String password_;

    public InitialisationAPDU(String password_) {
        super(COMMAND, FUNCTION);
        this.password_ = password_;
    }

    @Override
    public byte[] buildRawAPDU() throws IOException {
        ByteArrayOutputStream baos_ = new ByteArrayOutputStream();

        // Long.parseLong runs here, when the frame is built, not in the constructor, so a password
        // with a non-digit throws NumberFormatException only at send time.
        write(baos_, Long.parseLong(this.password_), 6);

        return baos_.toByteArray();
    }
}
