/*
 * Feeds fixed data bytes, given as space-separated hex, straight to the two parsers with CP437 and
 * checks the decoded fields, with no socket or ApplicationLayer involved. A third test runs the
 * Test.main decoder and searches what it writes to standard error.
 */
package de.mibetix.zvt.verifone.apdu.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.mibetix.zvt.verifone.apdu.api.PrintBlockTextAPDU;
import de.mibetix.zvt.verifone.apdu.api.StatusInformationAPDU;
import de.mibetix.zvt.verifone.test.Test;
import de.mibetix.zvt.verifone.utils.PrintLine;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

class ParserTest {

    /**
     * The same charset the example program decodes replies with.
     */
    private static final Charset CP437 = Charset.forName("CP437");

    /**
     * Parses hex the same way as ApplicationLayerTest.write, so "ff" becomes the byte -1.
     */
    private static byte[] bytes(final String hex) {
        final String[] parts = hex.split(" ");
        final byte[] data = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            data[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return data;
    }

    @org.junit.jupiter.api.Test
    void printBlockTextGivesTheLinesAndAnEndMarker() throws Exception {
        // The second of test.Test's dumps.
        final PrintBlockTextAPDU apdu = new PrintBlockTextAPDU(0x6e);
        // 06 6c is a container of 0x6c = 108 bytes: 1f 07 01 03 takes 4 and 25 66 takes 2 plus its
        // 102. Those 102 are attribute 09 01 00 (3), three 07 1e lines of 30 characters (96), and
        // the closing attribute 09 01 ff (3).
        apdu.setData(bytes("06 6c 1f 07 01 03 25 66 09 01 00 07 1e 67 69 72 6f 63 61 72 64 20 20 20 20 20 34 39 36 36 "
                + "20 20 20 20 20 20 20 31 34 38 2c 35 30 07 1e 67 69 72 6f 63 61 72 64 20 20 20 20 20 34 39 36 37 20 20 "
                + "20 20 20 20 20 31 34 32 2c 30 30 07 1e 2a 2a 20 20 20 20 20 20 20 20 20 47 65 62 75 63 68 74 20 20 20 "
                + "20 20 20 20 20 20 20 2a 2a 09 01 ff"));
        final PrintBlockTextParser parser = new PrintBlockTextParser();
        parser.parse(CP437, apdu);
        final List<String> lines = new ArrayList<String>();
        final List<Integer> codes = new ArrayList<Integer>();
        for (final PrintLine line : parser.getLines()) {
            lines.add(line.getLine());
            codes.add(line.getCode());
        }
        // The three lines keep all 30 characters, and the closing attribute adds a fourth, empty
        // line.
        assertEquals(List.of("girocard     4966       148,50", "girocard     4967       142,00",
                "**         Gebucht          **", ""), lines);
        // The three text lines report code 0x00, the attribute before them; the empty last line,
        // after attribute ff, reports 0x81 as the end marker.
        assertEquals(List.of(0x00, 0x00, 0x00, 0x81), codes);
    }

    @org.junit.jupiter.api.Test
    void statusInformationReadsEachTag() throws Exception {
        final StatusInformationAPDU apdu = new StatusInformationAPDU(0x2e);
        // The asserts match these tags: 04 amount, 0b trace, 0c time, 0d date, 29 terminal id, 87
        // receipt number, 19 payment type, 22 PAN and 8b card name.
        apdu.setData(bytes("04 00 00 00 00 12 34 0b 00 00 42 0c 13 45 59 0d 12 24 29 58 02 75 32 87 00 07 "
                + "19 40 22 f1 f0 67 12 34 56 78 90 12 34 56 7f 8b f0 0c 67 69 72 6f 63 61 72 64 20 20 20 20 20 20 20 20 00"));
        final StatusInformationParser parser = new StatusInformationParser();
        parser.parse(CP437, apdu);
        // Six BCD bytes 00 00 00 00 12 34 give 1234.
        assertEquals(1234L, parser.getAmount());
        assertEquals(42L, parser.getTrace());
        assertEquals(13, parser.getHour());
        assertEquals(45, parser.getMin());
        assertEquals(59, parser.getSecound());
        // Date bytes 12 24 give month 11, because the month comes back zero-based, and day 24 as
        // is.
        assertEquals(11, parser.getMonth());
        assertEquals(24, parser.getDay());
        assertEquals(58027532L, parser.getTerminalId());
        assertEquals(7L, parser.getReceiptNo());
        assertEquals(0x40, parser.getPaymentType());
        assertEquals(671234567890123456L, parser.getPan());
        // The card name keeps its trailing spaces.
        assertEquals("girocard        ", parser.getCardName());
    }

    @org.junit.jupiter.api.Test
    void decoderProgramPrintsBothReceipts() throws Throwable {
        final PrintStream err = System.err;
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Standard error goes to a UTF-8 buffer with autoflush, so everything Test.main prints
        // there can be read back below.
        System.setErr(new PrintStream(text, true, "UTF-8"));
        try {
            Test.main(new String[0]);
        } finally {
            // Restored even when main throws, so later tests print to the real stream.
            System.setErr(err);
        }
        final String printed = text.toString("UTF-8");
        // Each check passes the whole captured text as its message, so a failure shows what was
        // printed.
        assertTrue(printed.contains("        Tagesabschluss        "), printed);
        assertTrue(printed.contains("05.10.2023 18:51 T-ID 58027532"), printed);
        assertTrue(printed.contains("**         Gebucht          **"), printed);
    }
}
