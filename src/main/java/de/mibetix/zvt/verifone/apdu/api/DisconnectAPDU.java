package de.mibetix.zvt.verifone.apdu.api;

import de.mibetix.zvt.verifone.apdu.ReadOnlyAPDU;

/**
 * Never received: appended as the last reply when the link drops while a caller waits. Its
 * command and function bytes belong to no reply that ReadOnlyAPDU.parseAPDU knows.
 */
public class DisconnectAPDU extends ReadOnlyAPDU {
    public static final int COMMAND = 0x00;

    public static final int FUNCTION = 0x00;

    public DisconnectAPDU() {
        // No data bytes; the zero command and function keep it apart from received replies.
        super(COMMAND, FUNCTION, 0);
    }
}
