/*
 * Drives ApplicationLayer as a cash register does: registers, asks for the status, initialises
 * and decodes the replies. Run on the built classes, for instance against stubs/Terminal.java:
 * java -cp target/classes example/Example.java localhost 20007
 */

import de.mibetix.zvt.verifone.ApplicationLayer;
import de.mibetix.zvt.verifone.apdu.APDU;
import de.mibetix.zvt.verifone.apdu.api.InitialisationAPDU;
import de.mibetix.zvt.verifone.apdu.api.PrintBlockTextAPDU;
import de.mibetix.zvt.verifone.apdu.api.StatusEnquiryAPDU;
import de.mibetix.zvt.verifone.apdu.api.StatusInformationAPDU;
import de.mibetix.zvt.verifone.apdu.parser.PrintBlockTextParser;
import de.mibetix.zvt.verifone.apdu.parser.StatusInformationParser;
import de.mibetix.zvt.verifone.utils.PrintLine;
import de.mibetix.zvt.verifone.utils.ZvtCurreny;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class Example {

    public static void main(final String[] args) throws Exception {
        // Host and port come from the command line; the test helper passes its
        // requiredInitialisation and requiredStatusEnquiry flags in the last two places, and with
        // both false here the example sends its own status enquiry and initialisation.
        final ApplicationLayer zvt = new ApplicationLayer(args[0], Integer.parseInt(args[1]), false, "000000",
                ZvtCurreny.EUR, false, false, false);
        zvt.start();
        try {
            // send() throws IOException until the registration is through.
            final APDU status = new StatusEnquiryAPDU();
            // Allows up to 51 attempts: tries runs from 0, and the failure at tries 50 is
            // rethrown. With the 200 ms pauses that is at least 10 s of waiting before giving up.
            for (int tries = 0; ; tries++) {
                try {
                    zvt.send(status, 10000);
                    break;
                } catch (final IOException e) {
                    if (tries == 50) {
                        throw e;
                    }
                    Thread.sleep(200);
                }
            }
            // Sent only after the enquiry went through, so registration is done by now; the
            // password matches the one given to the constructor.
            final APDU initialisation = new InitialisationAPDU("000000");
            zvt.send(initialisation, 10000);

            final Charset cp437 = Charset.forName("CP437");
            final ArrayList<APDU> replies = new ArrayList<APDU>();
            // Each copy appends the replies the layer collected for that request, the enquiry's
            // first. As the tests show, a list ends with the completion or abort, or with a
            // DisconnectAPDU if the link dropped.
            status.copy(replies);
            initialisation.copy(replies);
            for (final APDU reply : replies) {
                // Prints the two header bytes in hex, for instance "reply 04 0f
                // StatusInformationAPDU".
                System.out.printf("reply %02x %02x %s%n", reply.getCommand(), reply.getFunction(),
                        reply.getClass().getSimpleName());
                if (reply instanceof StatusInformationAPDU) {
                    final StatusInformationParser parser = new StatusInformationParser();
                    parser.parse(cp437, (StatusInformationAPDU) reply);
                    // The parser's month is zero-based, hence the + 1: date bytes 12 24 are read
                    // as month 11, day 24 and printed as 12-24.
                    System.out.printf("terminal %d, trace %d, date %02d-%02d %02d:%02d:%02d%n",
                            parser.getTerminalId(), parser.getTrace(), parser.getMonth() + 1, parser.getDay(),
                            parser.getHour(), parser.getMin(), parser.getSecound());
                } else if (reply instanceof PrintBlockTextAPDU) {
                    final PrintBlockTextParser parser = new PrintBlockTextParser();
                    parser.parse(cp437, (PrintBlockTextAPDU) reply);
                    // The last line of a block can be empty with code 0x81, and it is still
                    // printed as a bare "receipt | " line.
                    for (final PrintLine line : parser.getLines()) {
                        System.out.println("receipt | " + line.getLine());
                    }
                }
            }
        } finally {
            // In finally, so the layer is shut down even when the retries give up or a reply fails
            // to parse.
            zvt.shutdown();
        }
    }
}
