/*
 * Holds one sample as plain values. The constructor fills all eight fields at once, and the class
 * offers only getters, so a reading cannot change after it is built. Coordinates stay as text,
 * while speed and accuracy are floats.
 */
package app.model;

/**
 * One accelerometer reading together with the location data current when it was taken.
 */
public class GpsReading {
    private long timestamp;
    // the filtered acceleration on the selected axis
    private float acceleration;
    // the filtered acceleration vector's length, signed like acceleration
    private double magnitude;
    // 1 while the vehicle's speed is inside the recording window, otherwise 0
    private int speedCategory;
    // vehicle speed in km/h
    private float speedKmh;
    // latitude and longitude, as text
    private String latitude;
    /**
     * Longitude is kept as text like latitude, so a caller that needs a number must parse it.
     */
    private String longitude;
    // location accuracy in metres
    private float accuracy;

    /**
     * Takes the values in field order. speedCategory should be 1 or 0 as its field comment says,
     * but nothing here checks it.
     */
    public GpsReading(long timestamp, float acceleration, double magnitude, int speedCategory,
                      float speedKmh, String latitude, String longitude, float accuracy) {
        this.timestamp = timestamp;
        this.acceleration = acceleration;
        this.magnitude = magnitude;
        this.speedCategory = speedCategory;
        this.speedKmh = speedKmh;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public float getAcceleration() {
        return acceleration;
    }

    public int getSpeedCategory() {
        return speedCategory;
    }

    public float getSpeedKmh() {
        return speedKmh;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }
}
