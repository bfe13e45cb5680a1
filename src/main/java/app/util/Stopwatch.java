/*
 * Keeps a start time and a stop time from the wall clock. While running, elapsed time runs up to
 * now; after stop it runs up to stopTime. A wall-clock change while running shifts the result.
 */
package app.util;

/**
 * Measures the time a trip has been recorded. toString gives the elapsed time as "HH:MM:SS".
 */
public class Stopwatch {
    private long startTime;
    private long stopTime;
    private boolean running;

    /**
     * Starts counting from zero, also when already running.
     */
    public void start() {
        startTime = System.currentTimeMillis();
        running = true;
    }

    /**
     * Freezes the elapsed time until the next start.
     */
    public void stop() {
        if (running) {
            stopTime = System.currentTimeMillis();
            running = false;
        }
    }

    private long getElapsedMillis() {
        // Before any start, both times are 0, so this gives 0 and 00:00:00.
        return (running ? System.currentTimeMillis() : stopTime) - startTime;
    }

    @Override
    public String toString() {
        long seconds = getElapsedMillis() / 1000;
        // 3725 s gives 01:02:05 (3725/3600 = 1, 3725/60 % 60 = 2, 3725 % 60 = 5). Hours do not
        // wrap, so 100 h shows as 100:00:00.
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }
}
