/*
 * Binds command 0x80 and function 0x00, the pair RequestAPDU also uses, to a ReadOnlyAPDU of
 * caller-given length.
 */
package de.mibetix.zvt.verifone.apdu.api;

import de.mibetix.zvt.verifone.apdu.ReadOnlyAPDU;

public class ResponseAPDU extends ReadOnlyAPDU {
    public static final int COMMAND = 0x80;

    public static final int FUNCTION = 0x00;

    public ResponseAPDU(int length_) {
        super(COMMAND, FUNCTION, length_);
    }
}
