/*
 * Turns one highest value into the two thresholds by dividing and clamping. The four bounds are
 * fixed at construction, so one calculator can serve many trips.
 */
package app.util;

import app.model.Trip;

/**
 * Works out the roughness ranges of a trip from the highest value its readings reached. A reading
 * below the good range is good, one below the average range is average, and the rest are poor.
 * The good range is a third of the highest value and the average range two thirds, each kept
 * within the bounds given to the constructor.
 */
public class RangeCalculator {
    private final int minGood;
    private final int maxGood;
    private final int minAvg;
    private final int maxAvg;

    public RangeCalculator(int minGood, int maxGood, int minAvg, int maxAvg) {
        this.minGood = minGood;
        this.maxGood = maxGood;
        this.minAvg = minAvg;
        this.maxAvg = maxAvg;
    }

    /**
     * Returns a Trip holding only the good and average ranges. For example, with bounds (280,
     * 2000, 410, 2800) a highest value of 900 gives 300 and 600, and 300 gives 280 and 410.
     */
    public Trip computeTripRanges(int maxValue) {
        Trip trip = new Trip();
        // Integer division rounds down: 1000 gives 1000 / 3 = 333 and 1000 × 2 / 3 = 666 before
        // clamping. Very large values overflow in the multiplication.
        trip.setGoodRange(clamp(maxValue / 3, minGood, maxGood));
        trip.setAvgRange(clamp(maxValue * 2 / 3, minAvg, maxAvg));
        return trip;
    }

    private static int clamp(int value, int min, int max) {
        // If min exceeds max the result is always min, because the lower bound is applied last.
        return Math.max(min, Math.min(max, value));
    }
}
