/*
 * Hands out distinct ints from one atomic counter, and any thread may call it.
 */
package cloud.torviria.minchawitahfid;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes so that each PendingIntent the app makes is a distinct one.
 */
public final class RequestCodeGenerator {
    /**
     * Starts at 1, so the codes run 1, 2, 3 and restart with each new process; after
     * Integer.MAX_VALUE they wrap to negative values.
     */
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private RequestCodeGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
