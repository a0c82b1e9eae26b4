/*
 * An APDU with command 0x80 and function 0x00, the same pair as ResponseAPDU, whose buildRawAPDU
 * always returns an empty byte array.
 */
package de.mibetix.zvt.verifone.apdu.api;

import de.mibetix.zvt.verifone.apdu.APDU;

import java.io.IOException;

public class RequestAPDU extends APDU {
    public static final int FUNCTION = 0x00;

    public static final int COMMAND = 0x80;

    public RequestAPDU() {
        super(COMMAND, FUNCTION);
    }

    @Override
    public byte[] buildRawAPDU() throws IOException {
        return new byte[0];
    }
}
