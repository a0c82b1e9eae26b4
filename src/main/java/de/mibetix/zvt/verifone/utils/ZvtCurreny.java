package de.mibetix.zvt.verifone.utils;

/**
 * Currency the cash register registers with; carries the numeric currency code that registration
 * sends.
 */
public enum ZvtCurreny {
    /**
     * Registration sends 978 as the BCD bytes 09 78.
     */
    EUR(978);

    private final int code;

    ZvtCurreny(final int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
