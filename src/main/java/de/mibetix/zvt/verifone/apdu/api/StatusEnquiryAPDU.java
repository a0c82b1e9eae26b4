package de.mibetix.zvt.verifone.apdu.api;

import de.mibetix.zvt.verifone.apdu.APDU;

import java.io.IOException;

/**
 * Outgoing message 0x05 0x01 that carries no data bytes.
 */
public class StatusEnquiryAPDU extends APDU {
    public static final int COMMAND = 0x05;

    public static final int FUNCTION = 0x01;

    public StatusEnquiryAPDU() {
        super(COMMAND, FUNCTION);
    }

    @Override
    public byte[] buildRawAPDU() throws IOException {
        // Empty data, so the frame is 05 01 with length byte 00.
        return new byte[0];
    }
}
