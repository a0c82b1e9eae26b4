/*
 * Binds command 0x04 with function 0xFF to a ReadOnlyAPDU, sharing its command byte with
 * StatusInformationAPDU; the caller supplies the length.
 */
package de.mibetix.zvt.verifone.apdu.api;

import de.mibetix.zvt.verifone.apdu.ReadOnlyAPDU;

public class IntermediateStatusInformationAPDU extends ReadOnlyAPDU {
    public static final int COMMAND = 0x04;

    public static final int FUNCTION = 0xFF;

    public IntermediateStatusInformationAPDU(int length_) {
        super(COMMAND, FUNCTION, length_);
    }
}
