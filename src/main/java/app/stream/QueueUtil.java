/*
 * Static factory for the package's queues. The private constructor stops the class from being
 * instantiated.
 */
package app.stream;

import java.util.ArrayDeque;
import java.util.Queue;

final class QueueUtil {

    private QueueUtil() {
    }

    /**
     * An unsynchronised queue; callers lock it themselves, as PooledInputStream does.
     */
    static <T> Queue<T> createQueue(int size) {
        // size is only the starting capacity; ArrayDeque grows past it and rejects null elements.
        return new ArrayDeque<T>(size);
    }
}
