package os.useful.radio.manele.romania;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for activity results and PendingIntents, kept apart from the fixed ones (1-3, 50). */
final class RequestCodes {
    static final int APPBRAIN = 100;
    /**
     * Starts at 1000 so generated codes stay clear of APPBRAIN and the fixed codes.
     */
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /** A code no earlier call returned. */
    static int next() {
        // Atomic, so codes stay distinct even when threads call this together.
        return nextCode.getAndIncrement();
    }
}
