package de.mibetix.zvt.verifone.apdu.api;

import de.mibetix.zvt.verifone.apdu.APDU;
import de.mibetix.zvt.verifone.utils.ZvtCurreny;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Outgoing message 0x06 0x00: the password as 3 BCD bytes, the config byte and the currency code
 * as 2 BCD bytes.
 */
public class RegistrationAPDU extends APDU {
    public static final int COMMAND = 0x06;

    public static final int FUNCTION = 0x00;

    /**
     * The register prints payment (0x02) and administration (0x04) receipts, wants intermediate
     * status (0x08) and takes receipts as text blocks (0x80).
     */
    private static final int CONFIG = 0x02 | 0x04 | 0x08 | 0x80;

    /**
     * Set in the config byte when the amount may not be changed at the terminal.
     */
    private static final int CONFIG_NOT_EDITABLE = 0x10;

    private final String password_;

    private final ZvtCurreny zvtCurreny_;

    private final boolean requiredEditable_;

    public RegistrationAPDU(String password_, ZvtCurreny zvtCurreny_, boolean requiredEditable_) {
        super(COMMAND, FUNCTION);
        this.password_ = password_;
        this.zvtCurreny_ = zvtCurreny_;
        this.requiredEditable_ = requiredEditable_;
    }

    @Override
    public byte[] buildRawAPDU() throws IOException {
        ByteArrayOutputStream baos_ = new ByteArrayOutputStream();

        // Six password digits, so "123456" is written as 12 34 56.
        write(baos_, Long.parseLong(this.password_), 6);
        // The flag is inverted: requiredEditable_ false sets 0x10.
        baos_.write(this.requiredEditable_ ? CONFIG : CONFIG | CONFIG_NOT_EDITABLE);
        // 978 as four BCD digits is 09 78.
        write(baos_, this.zvtCurreny_.getCode(), 4);

        return baos_.toByteArray();
    }
}
