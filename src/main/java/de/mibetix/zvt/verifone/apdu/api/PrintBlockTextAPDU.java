/*
 * Binds command 0x06 and function 0xD3 to a ReadOnlyAPDU of caller-given length;
 * PrintBlockTextParser reads its data.
 */
package de.mibetix.zvt.verifone.apdu.api;

import de.mibetix.zvt.verifone.apdu.ReadOnlyAPDU;

public class PrintBlockTextAPDU extends ReadOnlyAPDU {
    public static final int FUNCTION = 0xD3;

    public static final int COMMAND = 0x06;

    public PrintBlockTextAPDU(int length_) {
        super(COMMAND, FUNCTION, length_);
    }
}
