/*
 * Binds command 0x04 and function 0x0F to a ReadOnlyAPDU of caller-given length;
 * StatusInformationParser decodes its data.
 */
package de.mibetix.zvt.verifone.apdu.api;

import de.mibetix.zvt.verifone.apdu.ReadOnlyAPDU;

public class StatusInformationAPDU extends ReadOnlyAPDU {
    public static final int COMMAND = 0x04;

    public static final int FUNCTION = 0x0F;

    public StatusInformationAPDU(int length_) {
        super(COMMAND, FUNCTION, length_);
    }
}
