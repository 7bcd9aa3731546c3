package cloud.torviria.ahmedneinaa;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids (PendingIntent request codes) that are unique within the process.
 */
public class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public static int nextId() {
        // The increment is atomic, so concurrent callers never get the same id. Counting restarts
        // at 1 in each process.
        return nextId.getAndIncrement();
    }
}
