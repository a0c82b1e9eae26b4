/*
 * Feeds two hard-coded messages through PrintBlockTextParser and prints every resulting line's
 * text to standard error. Each string holds space-separated hex bytes: the first becomes the
 * PrintBlockTextAPDU length and the rest its data. Each APDU is parsed by its own parser with the
 * CP437 charset. All parsers' lines are joined in input order, so the output carries one closing
 * 0x81 entry per APDU.
 */
package de.mibetix.zvt.verifone.test;

import de.mibetix.zvt.verifone.apdu.api.PrintBlockTextAPDU;
import de.mibetix.zvt.verifone.apdu.parser.PrintBlockTextParser;
import de.mibetix.zvt.verifone.utils.PrintLine;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Silences warnings about ignored return values, such as the booleans returned by the add and
 * addAll calls below.
 */
@SuppressWarnings("CheckReturnValue")
public class Test {

    /**
     * Arguments are ignored; declaring Throwable lets any parse or charset failure end the run
     * with its stack trace.
     */
    public static void main(String args_[]) throws Throwable {

        {
            ArrayList<String> txt_ = new ArrayList<String>();

            // The first token, ff, gives a length of 255, so parse skips two extra bytes before
            // the header; the trailing space yields no empty token because String.split drops
            // trailing empty strings.
            txt_.add("ff 4f 06 06 82 06 4b 1f 07 01 03 25 82 06 43 09 01 00 07 1e 20 20 20 20 20 20 20 53 63 68 e4 66 65 72 20 46 72 69 73 75 72 65 6e 20 20 20 20 20 20 20 07 1e 20 20 20 20 20 20 4c 6f 75 69 73 65 6e 73 74 72 2e 20 31 38 2d 32 30 20 20 20 20 20 20 20 07 1e 20 20 20 20 20 20 36 31 33 34 38 20 42 61 64 20 48 6f 6d 62 75 72 67 20 20 20 20 20 20 20 07 1e 20 20 20 20 20 20 20 20 20 30 36 31 37 32 2f 32 35 36 35 38 20 20 20 20 20 20 20 20 20 20 07 1e 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 07 1e 20 20 20 20 20 20 20 20 54 61 67 65 73 61 62 73 63 68 6c 75 73 73 20 20 20 20 20 20 20 20 07 1e 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 07 1e 30 35 2e 31 30 2e 32 30 32 33 20 31 38 3a 35 31 20 54 2d 49 44 20 35 38 30 32 37 35 33 32 07 1e 54 41 2d 4e 72 2e 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 30 34 36 38 32 38 07 1e 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 07 1e 42 65 6c 65 67 2d 4e 72 2e 20 76 6f 6e 3a 20 34 39 30 33 20 20 62 69 73 3a 20 34 39 31 39 07 1e 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 07 1e 20 20 20 20 20 20 20 20 20 20 53 75 6d 6d 65 6e 20 45 55 52 20 20 20 20 20 20 20 20 20 20 07 1e 5a 2d 53 79 73 74 65 6d 20 20 20 20 20 41 6e 7a 61 68 6c 20 20 20 20 20 42 65 74 72 61 67 07 1e 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 07 1e 67 69 72 6f 63 61 72 64 20 4f 6e 6c 69 6e 65 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 07 1e 20 4b 61 75 66 20 20 20 20 20 20 20 20 30 30 30 32 20 20 20 20 20 20 20 20 39 37 2c 30 30 07 1e 20 53 75 6d 6d 65 20 20 20 20 20 20 30 30 30 30 32 20 20 20 20 20 20 20 20 39 37 2c 30 30 07 1e 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 07 1e 67 69 72 6f 63 61 72 64 20 50 49 4e 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 07 1e 20 4b 61 75 66 20 20 20 20 20 20 20 20 30 30 31 34 20 20 20 20 20 31 2e 36 32 37 2c 32 35 07 1e 20 53 74 6f 72 6e 6f 20 20 20 20 20 20 30 30 30 31 20 20 20 20 20 20 2d 31 36 37 2c 30 30 07 1e 20 53 75 6d 6d 65 20 20 20 20 20 20 30 30 30 31 35 20 20 20 20 20 31 2e 34 36 30 2c 32 35 07 1e 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 07 1e 67 69 72 6f 63 61 72 64 20 20 20 20 30 30 30 31 37 20 20 20 20 20 31 2e 35 35 37 2c 32 35 07 1e 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 07 1e 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 07 1e 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 07 1e 53 75 6d 6d 65 20 20 20 20 20 20 20 30 30 30 31 37 20 20 20 20 20 31 2e 35 35 37 2c 32 35 07 1e 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 07 1e 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 07 1e 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 07 1e 3d 3d 3d 3d 3d 3d 3d 3d 3d 3d 3d 3d 3d 3d 3d 3d 3d 3d 3d 3d 3d 3d 3d 3d 3d 3d 3d 3d 3d 3d 07 1e 20 20 20 20 20 44 65 74 61 69 6c 6b 61 73 73 65 6e 73 63 68 6e 69 74 74 20 20 20 20 20 20 07 1e 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 07 1e 20 20 20 20 20 20 20 20 20 20 53 75 6d 6d 65 6e 20 45 55 52 20 20 20 20 20 20 20 20 20 20 07 1e 5a 2d 53 79 73 74 65 6d 20 20 20 20 20 42 65 6c 65 67 20 20 20 20 20 20 42 65 74 72 61 67 07 1e 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 2d 07 1e 67 69 72 6f 63 61 72 64 20 20 20 20 20 34 39 30 33 20 20 20 20 20 20 20 20 34 37 2c 30 30 07 1e 67 69 72 6f 63 61 72 64 20 20 20 20 20 34 39 30 34 20 20 20 20 20 20 20 20 37 30 2c 30 30 07 1e 67 69 72 6f 63 61 72 64 20 20 20 20 20 34 39 30 35 20 20 20 20 20 20 20 20 38 32 2c 30 30 07 1e 67 69 72 6f 63 61 72 64 20 20 20 20 20 34 39 30 36 20 20 20 20 20 20 20 31 31 30 2c 35 30 07 1e 67 69 72 6f 63 61 72 64 20 20 20 20 20 34 39 30 37 20 20 20 20 20 20 20 20 37 35 2c 30 30 07 1e 67 69 72 6f 63 61 72 64 20 20 20 20 20 34 39 30 38 20 20 20 20 20 20 20 31 34 32 2c 30 30 07 1e 67 69 72 6f 63 61 72 64 20 20 20 20 20 34 39 30 39 20 20 20 20 20 20 20 20 37 35 2c 30 30 07 1e 67 69 72 6f 63 61 72 64 20 20 20 20 20 34 39 31 30 20 20 20 20 20 20 20 20 35 30 2c 30 30 07 1e 67 69 72 6f 63 61 72 64 20 20 20 20 20 34 39 31 31 20 20 20 20 20 20 20 31 37 34 2c 30 30 07 1e 67 69 72 6f 63 61 72 64 20 20 20 20 20 34 39 31 32 20 20 20 20 20 20 20 20 38 30 2c 30 30 07 1e 67 69 72 6f 63 61 72 64 20 20 20 20 20 34 39 31 33 20 20 20 20 20 20 20 20 37 30 2c 30 30 07 1e 67 69 72 6f 63 61 72 64 20 20 20 20 20 34 39 31 34 20 20 20 20 20 20 20 31 36 37 2c 30 30 ");

            // Its first token, 6e, is below 255, so parse starts directly at the header for this
            // APDU.
            txt_
                    .add("6e 06 6c 1f 07 01 03 25 66 09 01 00 07 1e 67 69 72 6f 63 61 72 64 20 20 20 20 20 34 39 36 36 20 20 20 20 20 20 20 31 34 38 2c 35 30 07 1e 67 69 72 6f 63 61 72 64 20 20 20 20 20 34 39 36 37 20 20 20 20 20 20 20 31 34 32 2c 30 30 07 1e 2a 2a 20 20 20 20 20 20 20 20 20 47 65 62 75 63 68 74 20 20 20 20 20 20 20 20 20 20 2a 2a 09 01 ff");

            ArrayList<PrintBlockTextAPDU> apdus_ = new ArrayList<PrintBlockTextAPDU>();

            for (String line_ : txt_) {
                ByteArrayOutputStream baos_ = new ByteArrayOutputStream();
                // length_ also serves as the first-byte-taken flag: a leading 00 would leave it 0
                // and be dropped, and the following byte would become the length instead.
                int length_ = 0;
                for (String h_ : line_.split(" ")) {

                    // A double space would produce an empty token and parseInt would throw
                    // NumberFormatException; values over ff are accepted here, but
                    // ByteArrayOutputStream.write stores only their low 8 bits.
                    int b_ = Integer.parseInt(h_, 16);

                    // the first byte of each line is the APDU length
                    if (length_ == 0) {
                        length_ = b_;
                    } else {
                        baos_.write(b_);
                    }
                }

                PrintBlockTextAPDU apdu_ = new PrintBlockTextAPDU(length_);
                apdu_.setData(baos_.toByteArray());

                apdus_.add(apdu_);

            }

            ArrayList<PrintLine> lines_ = new ArrayList<PrintLine>();

            // A new parser per APDU keeps each getLines result to that APDU alone, since one
            // parser's list grows with every parse call.
            for (PrintBlockTextAPDU apdu_ : apdus_) {
                PrintBlockTextParser parser_ = new PrintBlockTextParser();
                // Charset.forName throws UnsupportedCharsetException if the runtime lacks CP437,
                // which ends main.
                parser_.parse(Charset.forName("CP437"), apdu_);
                lines_.addAll(parser_.getLines());
            }

            // Output keeps input order, with each APDU's lines followed by the 0x81 entry its
            // parse appended.
            for (PrintLine line_ : lines_) {
                String text_ = line_.getLine();

                System.err.println(text_);

            }
        }

    }
}
