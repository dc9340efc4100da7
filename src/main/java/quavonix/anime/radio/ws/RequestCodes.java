package quavonix.anime.radio.ws;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh request code for each PendingIntent, so that none replaces another.
 */
public class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
