/*
 * Binds command 0x06 and function 0xD1 to a ReadOnlyAPDU of caller-given length, differing from
 * PrintBlockTextAPDU only in function.
 */
package de.mibetix.zvt.verifone.apdu.api;

import de.mibetix.zvt.verifone.apdu.ReadOnlyAPDU;

public class PrintLineAPDU extends ReadOnlyAPDU {
    public static final int FUNCTION = 0xD1;

    public static final int COMMAND = 0x06;

    public PrintLineAPDU(int length_) {
        super(COMMAND, FUNCTION, length_);
    }

}
