/*
 * Binds command 0x06 and function 0x1E to a ReadOnlyAPDU whose length the caller supplies.
 */
package de.mibetix.zvt.verifone.apdu.api;

import de.mibetix.zvt.verifone.apdu.ReadOnlyAPDU;

public class AbortAPDU extends ReadOnlyAPDU {
    public static final int COMMAND = 0x06;

    public static final int FUNCTION = 0x1E;

    public AbortAPDU(int length_) {
        super(COMMAND, FUNCTION, length_);
    }
}
