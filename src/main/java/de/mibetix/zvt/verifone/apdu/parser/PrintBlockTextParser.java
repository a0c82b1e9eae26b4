/*
 * Turns a PrintBlockTextAPDU's data into PrintLine entries: parse drops a fixed header, then walks
 * tagged records. For each 0x07 record whose count exceeds 1 it adds a PrintLine with 0x00 and
 * text decoded in the given charset, and it closes every completed call with a PrintLine holding
 * 0x81 and empty text. Entries gather across calls in one list, which getLines returns directly.
 */
package de.mibetix.zvt.verifone.apdu.parser;

import de.mibetix.zvt.verifone.apdu.api.PrintBlockTextAPDU;
import de.mibetix.zvt.verifone.utils.PrintLine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class PrintBlockTextParser {
    private final ArrayList<PrintLine> lines_ = new ArrayList<PrintLine>();

    public PrintBlockTextParser() {
    }

    public void parse(Charset cs, PrintBlockTextAPDU apdu) throws IOException {
        ByteArrayInputStream bais_ = new ByteArrayInputStream(apdu.getData());

        // A length byte of 255 means two more bytes sit ahead of the header, and they are skipped
        // first.
        if (apdu.getLength() == 255) {
            bais_.skip(2);
        }

        apdu.skip(bais_, 0x06);

        apdu.skip(bais_, 0x25);

        apdu.skip(bais_, 0x09);

        // At end of data read gives -1, and skip with a negative count skips nothing, so the loop
        // below simply finds no input.
        int length_ = bais_.read();
        bais_.skip(length_);

        int b_ = 0;
        while (bais_.available() > 0) {
            b_ = bais_.read();

            switch (b_) {
                // Tag 0x07 is followed by a count: 0 (or none, at the end) means an empty line, 1
                // means one byte to skip, and any other count is that many bytes of text.
                case 0x07:
                    b_ = bais_.read();
                    if (b_ <= 0) {
                        // empty
                        break;
                    } else if (b_ == 1) {
                        bais_.skip(1);
                        // separator
                        break;
                    } else {
                        byte[] buffer_ = new byte[b_];
                        // read may fill less than the buffer near the end of the data, so only the
                        // bytes read are decoded; Math.max turns the -1 of an exhausted stream
                        // into an empty line.
                        int readBytes_ = bais_.read(buffer_);
                        lines_.add(new PrintLine(0x00, new String(buffer_, 0,
                                Math.max(readBytes_, 0), cs)));
                        break;
                    }

                case 0x09:
                    length_ = bais_.read();
                    bais_.skip(length_);
                    break;
                default:
                    System.out.println("PrintBlockTextParser expected " + b_);
                    break;
            }
        }

        lines_.add(new PrintLine(0x81, ""));
    }

    public List<PrintLine> getLines() {
        return lines_;
    }
}
