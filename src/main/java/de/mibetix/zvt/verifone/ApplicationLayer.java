/*
 * Drives the terminal session on top of LinkLayer. LinkLayer calls onConnect, onApdu, onIdle and
 * onDisconnect from its own loop, while callers use send from another thread. On connect a
 * registration is queued and the state moves to STATE_INIT; a completion then leads to
 * STATE_READY, or to STATE_TRANSACT when an initialisation is required. send claims STATE_TRANSACT
 * through forwardState, records the request as transactionApdu and blocks on its monitor, and
 * incoming replies are appended to it until an abort or completion wakes the caller. A deadline in
 * timeout is checked on every idle tick and resets the link when the terminal stays quiet for a
 * minute.
 */
package de.mibetix.zvt.verifone;

import de.mibetix.zvt.verifone.apdu.APDU;
import de.mibetix.zvt.verifone.apdu.ReadOnlyAPDU;
import de.mibetix.zvt.verifone.apdu.api.AbortAPDU;
import de.mibetix.zvt.verifone.apdu.api.CompletionAPDU;
import de.mibetix.zvt.verifone.apdu.api.DisconnectAPDU;
import de.mibetix.zvt.verifone.apdu.api.InitialisationAPDU;
import de.mibetix.zvt.verifone.apdu.api.IntermediateStatusInformationAPDU;
import de.mibetix.zvt.verifone.apdu.api.PrintBlockTextAPDU;
import de.mibetix.zvt.verifone.apdu.api.PrintLineAPDU;
import de.mibetix.zvt.verifone.apdu.api.RegistrationAPDU;
import de.mibetix.zvt.verifone.apdu.api.RequestAPDU;
import de.mibetix.zvt.verifone.apdu.api.ResponseAPDU;
import de.mibetix.zvt.verifone.apdu.api.StatusEnquiryAPDU;
import de.mibetix.zvt.verifone.apdu.api.StatusInformationAPDU;
import de.mibetix.zvt.verifone.utils.ZvtCurreny;

import java.io.IOException;

public class ApplicationLayer {

    /**
     * Sixty seconds in milliseconds; each deadline is set to the current time plus this value.
     */
    private static final long TIMEOUT = 60 * 1000;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_INIT = 2;
    private static final int STATE_READY = 3;
    /**
     * STATE_TRANSACT means one exchange owns the link: a caller blocked in send, an
     * initialisation, or a status enquiry started from onIdle.
     */
    private static final int STATE_TRANSACT = 4;

    private final LinkLayer linkLayer;
    private final String password;
    private final ZvtCurreny zvtCurreny;
    private final boolean requiredEditable;
    private final boolean requiredInitialisation;
    private final boolean requiredStatusEnquiry;

    /**
     * Request whose caller is waiting in send; replies are appended to it and its monitor is
     * notified to wake that caller. Null when no caller is waiting.
     */
    private APDU transactionApdu = null;
    private int state = STATE_DISCONNECTED;
    /**
     * Counts onIdle calls since the last status enquiry, and only when requiredStatusEnquiry is
     * set.
     */
    private int idles = 0;
    /**
     * Absolute deadline in epoch milliseconds; 0 means no deadline is armed.
     */
    private long timeout = 0;

    public ApplicationLayer(final String hostname, final int port, final boolean debug, final String password,
            final ZvtCurreny zvtCurreny, final boolean requiredEditable, final boolean requiredInitialisation,
            final boolean requiredStatusEnquiry) {
        super();
        this.linkLayer = new LinkLayer(this, hostname, port, debug);
        this.password = password;
        this.zvtCurreny = zvtCurreny;
        this.requiredEditable = requiredEditable;
        this.requiredInitialisation = requiredInitialisation;
        this.requiredStatusEnquiry = requiredStatusEnquiry;
    }

    public void onConnect() {

        System.out.println("CONNECTED");
        this.state = STATE_CONNECTED;

        // Only queued here: LinkLayer switches to STATE_SYNC after this returns, and its idle loop
        // releases queued APDUs only in that state.
        this.linkLayer.send(new RegistrationAPDU(this.password, this.zvtCurreny, this.requiredEditable));

        this.idles = 0;
        this.timeout = 0;
        this.state = STATE_INIT;
        this.timeout = System.currentTimeMillis() + ApplicationLayer.TIMEOUT;
    }

    public void onApdu(final int command, final int function, final int length, final byte[] data) {

        // Unknown command and function pairs give null, which falls into the reset branches below
        // in STATE_INIT and STATE_TRANSACT.
        final ReadOnlyAPDU apdu = ReadOnlyAPDU.parseAPDU(command, function, length);

        System.out.println("APDU > " + apdu);

        if (apdu != null) {
            apdu.setData(data);
        }

        switch (this.state) {

            case STATE_INIT:
                // A response only confirms that the registration arrived, so the deadline is
                // pushed back and the completion is still awaited.
                if (apdu instanceof ResponseAPDU) {
                    this.timeout = System.currentTimeMillis() + ApplicationLayer.TIMEOUT;
                } else if (apdu instanceof CompletionAPDU) {

                    this.linkLayer.send(new RequestAPDU());
                    this.timeout = 0;
                    this.idles = 0;
                    this.state = STATE_READY;

                    // With initialisation the session enters STATE_TRANSACT without going through
                    // send, so no caller waits on the replies; the completion that ends it returns
                    // the session to STATE_READY.
                    if (this.requiredInitialisation) {
                        this.timeout = System.currentTimeMillis() + ApplicationLayer.TIMEOUT;
                        this.linkLayer.send(new InitialisationAPDU(this.password));
                        this.state = STATE_TRANSACT;
                    } else {
                        this.state = STATE_READY;
                    }
                } else {
                    this.transactionApdu = null;
                    this.linkLayer.reset();
                }
                break;

            case STATE_READY:
                // Frames that arrive while no exchange is open are ignored.
                break;

            case STATE_TRANSACT:
                // Each branch that keeps the exchange open pushes the deadline back, so the
                // one-minute limit counts from the last frame and not from the start.
                if (apdu instanceof ResponseAPDU) {

                    if (this.transactionApdu != null) {
                        synchronized (this.transactionApdu) {
                            this.transactionApdu.append(apdu);
                        }
                    }
                    this.timeout = System.currentTimeMillis() + ApplicationLayer.TIMEOUT;
                } else if (apdu instanceof StatusInformationAPDU) {

                    if (this.transactionApdu != null) {
                        synchronized (this.transactionApdu) {
                            this.transactionApdu.append(apdu);
                        }
                    }
                    this.timeout = System.currentTimeMillis() + ApplicationLayer.TIMEOUT;
                    // Status, intermediate status and print messages are each answered with a
                    // RequestAPDU so the terminal carries on; a plain response gets no answer.
                    this.linkLayer.send(new RequestAPDU());
                } else if (apdu instanceof IntermediateStatusInformationAPDU) {

                    if (this.transactionApdu != null) {
                        synchronized (this.transactionApdu) {
                            this.transactionApdu.append(apdu);
                        }
                    }
                    this.timeout = System.currentTimeMillis() + ApplicationLayer.TIMEOUT;
                    this.linkLayer.send(new RequestAPDU());
                } else if (apdu instanceof PrintLineAPDU) {

                    if (this.transactionApdu != null) {
                        synchronized (this.transactionApdu) {
                            this.transactionApdu.append(apdu);
                        }
                    }
                    this.timeout = System.currentTimeMillis() + ApplicationLayer.TIMEOUT;
                    this.linkLayer.send(new RequestAPDU());
                } else if (apdu instanceof PrintBlockTextAPDU) {

                    if (this.transactionApdu != null) {
                        synchronized (this.transactionApdu) {
                            this.transactionApdu.append(apdu);
                        }
                    }
                    this.timeout = System.currentTimeMillis() + ApplicationLayer.TIMEOUT;
                    this.linkLayer.send(new RequestAPDU());
                } else if (apdu instanceof AbortAPDU) {

                    if (this.transactionApdu != null) {
                        synchronized (this.transactionApdu) {
                            this.transactionApdu.append(apdu);
                            // Abort and completion both end the exchange, and the message is
                            // appended before notifyAll so the woken caller finds it in the list.
                            this.transactionApdu.notifyAll();
                        }
                    }
                    // Cleared and returned to STATE_READY with the deadline disarmed, so the next
                    // send or status enquiry can claim the link.
                    this.transactionApdu = null;
                    this.linkLayer.send(new RequestAPDU());
                    this.timeout = 0;
                    this.idles = 0;
                    this.state = STATE_READY;
                } else if (apdu instanceof CompletionAPDU) {

                    if (this.transactionApdu != null) {
                        synchronized (this.transactionApdu) {
                            this.transactionApdu.append(apdu);
                            this.transactionApdu.notifyAll();
                        }
                    }
                    this.transactionApdu = null;
                    this.linkLayer.send(new RequestAPDU());
                    this.timeout = 0;
                    this.idles = 0;
                    this.state = STATE_READY;
                } else {
                    // An unexpected frame wakes the caller without appending anything, so its list
                    // holds only the replies received so far, and the link is reset.
                    if (this.transactionApdu != null) {
                        synchronized (this.transactionApdu) {
                            this.transactionApdu.notifyAll();
                        }
                    }
                    this.transactionApdu = null;
                    this.linkLayer.reset();
                }
                break;

            default:
                break;
        }
    }

    public void onIdle() {

        if (this.requiredStatusEnquiry) {
            // About every ten thousand idle ticks, and only from STATE_READY, a status enquiry
            // runs as its own exchange with no waiting caller; its completion returns the session
            // to STATE_READY through onApdu.
            if (this.idles > 10000) {
                this.idles = 0;
                // forwardState repeats the READY check atomically, so a concurrent send cannot
                // claim the same transition.
                if ((this.state == STATE_READY) && this.forwardState(STATE_TRANSACT)) {
                    final StatusEnquiryAPDU apdu = new StatusEnquiryAPDU();
                    this.timeout = System.currentTimeMillis() + ApplicationLayer.TIMEOUT;
                    this.linkLayer.send(apdu);
                    System.out.println("SEND > " + apdu);
                }
            }
            this.idles++;
        }
        // An expired deadline wakes any waiting caller with nothing appended, disarms itself and
        // resets the link; a deadline of 0 is never compared with the clock.
        if ((this.timeout != 0) && (System.currentTimeMillis() > this.timeout)) {
            this.timeout = 0;
            System.out.println("****************************************");
            if (this.transactionApdu != null) {
                synchronized (this.transactionApdu) {
                    this.transactionApdu.notifyAll();
                }
            }
            this.transactionApdu = null;
            this.linkLayer.reset();
        }
    }

    public void onDisconnect() {

        // A disconnect during an exchange appends a DisconnectAPDU, so the woken caller can tell
        // that the link dropped.
        if (this.transactionApdu != null) {
            synchronized (this.transactionApdu) {
                this.transactionApdu.append(new DisconnectAPDU());
                this.transactionApdu.notifyAll();
            }
        }
        // Cleared so replies on a later connection are not attached to the finished caller's APDU.
        this.transactionApdu = null;

        this.state = STATE_DISCONNECTED;

        System.out.println("DISCONNECTED");
    }

    /**
     * Synchronized so that the check for STATE_READY and the write of nextState happen as one step
     * between the send thread and the idle loop; in any other state it returns false and changes
     * nothing.
     */
    private synchronized boolean forwardState(final int nextState) {

        if (this.state == STATE_READY) {
            this.state = nextState;
            return true;
        }
        return false;
    }

    /**
     * Succeeds only when the session can be moved from STATE_READY to STATE_TRANSACT.
     */
    private boolean accept(final int command, final long wait) {

        if (this.forwardState(STATE_TRANSACT)) {
            return true;
        }
        return false;
    }

    /**
     * Blocks the calling thread until the exchange ends or timeout milliseconds pass, after which
     * the replies are read with apdu.copy. A zero or negative timeout becomes wait(0), which has
     * no time limit; for example, -5 gives wait(0). A timed-out wait and a notification return the
     * same way, so the caller checks the APDUs appended to apdu to learn the outcome.
     */
    public void send(final APDU apdu, long timeout) throws IOException, InterruptedException {

        if (this.accept(10, 1000)) {

            // The deadline is armed before queueing, so if the terminal never answers, onIdle
            // resets the link after TIMEOUT even when the caller's own wait is longer.
            this.timeout = System.currentTimeMillis() + ApplicationLayer.TIMEOUT;

            // Set before the APDU is queued, so replies that arrive right after sending are
            // attached to it.
            this.transactionApdu = apdu;
            // The APDU's monitor is held from before queuing until wait() releases it, so a quick
            // completion cannot notify before the caller waits.
            synchronized (apdu) {
                this.linkLayer.send(apdu);
                System.out.println("SEND > " + apdu);
                apdu.wait(Math.max(timeout, 0));
            }
        } else {
            // Thrown when another exchange is running or the session is not ready yet, for example
            // while still in STATE_INIT after connecting.
            throw new IOException("illegal protocol state " + this.state + " cannot transact.");
        }
    }

    public void start() {
        this.linkLayer.start();
    }

    public void reset() {
        this.linkLayer.reset();
    }

    public void shutdown() {
        this.linkLayer.shutdown();
    }
}
