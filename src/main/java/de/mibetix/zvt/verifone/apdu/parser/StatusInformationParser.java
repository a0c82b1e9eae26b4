/*
 * Pulls transaction fields out of a StatusInformationAPDU's data for the getters below. parse
 * reads one tag byte at a time and, for each known tag, checks that enough bytes remain before
 * storing the value through apdu.read, apdu.terminate or a plain byte read, or skipping it. A tag
 * whose check fails consumes only its tag byte. Fields whose tag never appears keep their previous
 * value (zero or null on a new parser), so reusing one instance carries values over. Unknown tags
 * are printed to standard output and the loop moves on to the next byte.
 */
package de.mibetix.zvt.verifone.apdu.parser;

import de.mibetix.zvt.verifone.apdu.api.StatusInformationAPDU;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class StatusInformationParser {
    private long amount_;

    private long trace_;

    private long origTrace_;

    private int month_;

    private int day_;

    private int hour_;

    private int min_;

    private int secound_;

    private int expYear_;

    private int expMonth_;

    private long seqNo_;

    private int paymentType_;

    private long pan_;

    private long terminalId_;

    private long receiptNo_;

    private int cardType_;

    private int cardTypeId_;

    private int cardId_;

    private String vuNo_;

    private String cardName_;

    public StatusInformationParser() {
    }

    public void parse(Charset cs, StatusInformationAPDU apdu) throws IOException {
        ByteArrayInputStream bais_ = new ByteArrayInputStream(apdu.getData());

        int b_ = 0;
        while (bais_.available() > 0) {
            // The available() > 0 check ensures read returns a byte value from 0 to 255 here,
            // never -1.
            b_ = bais_.read();

            switch (b_) {
                // Here, as for tags 0x0b, 0x0c, 0x0d, 0x0e, 0x17, 0x29, 0x37 and 0x87, the bytes
                // required are half the total count given to apdu.read: 6 for 12.
                case 0x04:
                    if (bais_.available() >= 0x06)
                        amount_ = apdu.read(bais_, 12);
                    break;
                // Tag 0x06 discards every remaining byte; falling into the 0x60 case then finds
                // none left, so nothing more is skipped and the loop ends.
                case 0x06:
                    bais_.skip(bais_.available());
                    // falls through
                case 0x60:
                    // Tag 0x60 skips a fixed 56-byte block when that much remains; otherwise only
                    // the tag byte is consumed.
                    if (bais_.available() >= 56)
                        bais_.skip(56);
                    break;

                case 0x0b:
                    if (bais_.available() >= 0x03)
                        trace_ = apdu.read(bais_, 6);
                    break;

                case 0x0c:
                    if (bais_.available() >= 0x03) {
                        // Hour, minute and second are read in that order, each with count 2.
                        hour_ = (int) apdu.read(bais_, 2);
                        min_ = (int) apdu.read(bais_, 2);
                        secound_ = (int) apdu.read(bais_, 2);
                    }
                    break;

                case 0x0d:
                    if (bais_.available() >= 0x02) {
                        // The month is stored zero-based: a value of 12 from read becomes 11,
                        // while the day is kept as read.
                        month_ = ((int) apdu.read(bais_, 2)) - 1;
                        day_ = (int) apdu.read(bais_, 2);
                    }
                    break;

                case 0x0e:
                    if (bais_.available() >= 0x02) {
                        // Year comes before month in this record, the reverse of tag 0x0d's
                        // month-then-day order.
                        expYear_ = (int) apdu.read(bais_, 2);
                        expMonth_ = (int) apdu.read(bais_, 2);
                    }
                    break;

                case 0x17:
                    if (bais_.available() >= 0x02) {
                        seqNo_ = apdu.read(bais_, 4);
                    }
                    break;

                case 0x19:
                    // Payment type is one raw byte, not passed through apdu.read.
                    if (bais_.available() >= 0x01)
                        paymentType_ = bais_.read();
                    break;

                case 0x22:
                    if (bais_.available() >= 0x0c) {
                        // The 12 bytes required cover the two skipped bytes, the read with count
                        // 18 and the final skipped byte.
                        bais_.skip(2);
                        pan_ = apdu.read(bais_, 18);
                        bais_.skip(1);
                    }
                    break;

                // Tags 0x27, 0x3b, 0x3c, 0x49, 0x4c, 0x88, 0xa0 and 0xba are skipped by fixed
                // sizes, and their values are not kept.
                case 0x27:
                    if (bais_.available() >= 0x01)
                        bais_.skip(1);
                    break;

                case 0x29:
                    if (bais_.available() >= 0x04)
                        terminalId_ = apdu.read(bais_, 8);
                    break;

                case 0x87:
                    if (bais_.available() >= 0x02)
                        receiptNo_ = apdu.read(bais_, 4);
                    break;

                case 0x2a:
                    // Unlike the numeric reads, this one decodes text in charset cs, and the bytes
                    // required equal the count, 15.
                    if (bais_.available() >= 0x0f)
                        vuNo_ = apdu.read(bais_, 15, cs);
                    break;

                case 0x37:
                    if (bais_.available() >= 0x03)
                        origTrace_ = apdu.read(bais_, 6);
                    break;

                case 0x3b:
                    if (bais_.available() >= 0x08)
                        bais_.skip(8);
                    break;

                case 0x3c:
                    if (bais_.available() >= 0x03)
                        bais_.skip(3);
                    break;

                case 0x49:
                    if (bais_.available() >= 0x02)
                        bais_.skip(2);
                    break;

                case 0x4c:
                    if (bais_.available() >= 0x02)
                        bais_.skip(2);
                    break;

                case 0x88:
                    if (bais_.available() >= 0x03)
                        bais_.skip(3);
                    break;

                case 0x8a:
                    if (bais_.available() >= 0x03) {
                        // Only the first of the three bytes is kept as the card id.
                        cardId_ = bais_.read();
                        bais_.skip(2);
                    }
                    break;

                case 0x8b:
                    if (bais_.available() >= 15 + 4) {
                        // At least 19 bytes must remain; after two skipped bytes, the name's
                        // extent is left to apdu.terminate with 0 as its second argument.
                        bais_.skip(2);
                        cardName_ = apdu.terminate(bais_, 0);
                    }
                    break;

                case 0x8c:
                    if (bais_.available() >= 0x01)
                        cardTypeId_ = bais_.read();
                    break;

                case 0x9a:
                    if (bais_.available() >= 0x03)
                        cardType_ = bais_.read();
                    break;

                case 0xa0:
                    if (bais_.available() >= 0x01)
                        bais_.skip(1);
                    break;

                case 0xba:
                    if (bais_.available() >= 0x05)
                        bais_.skip(5);
                    break;

                default:
                    // Only the tag byte is consumed, so the next byte is read as a tag.
                    System.out.println("StatusInformationParser expected " + b_);
                    break;
            }
        }

    }

    public long getAmount() {
        return amount_;
    }

    public long getTrace() {
        return trace_;
    }

    public long getOrigTrace() {
        return origTrace_;
    }

    /**
     * Zero-based, because parse subtracts one from the month it reads.
     */
    public int getMonth() {
        return month_;
    }

    public int getDay() {
        return day_;
    }

    public int getHour() {
        return hour_;
    }

    public int getMin() {
        return min_;
    }

    public int getSecound() {
        return secound_;
    }

    public int getExpYear() {
        return expYear_;
    }

    public int getExpMonth() {
        return expMonth_;
    }

    public long getSeqNo() {
        return seqNo_;
    }

    public int getPaymentType() {
        return paymentType_;
    }

    public long getPan() {
        return pan_;
    }

    public long getTerminalId() {
        return terminalId_;
    }

    public long getReceiptNo() {
        return receiptNo_;
    }

    public int getCardId() {
        return cardId_;
    }

    public int getCardType() {
        return cardType_;
    }

    public int getCardTypeId() {
        return cardTypeId_;
    }

    public String getVuNo() {
        return vuNo_;
    }

    public String getCardName() {
        return cardName_;
    }
}
