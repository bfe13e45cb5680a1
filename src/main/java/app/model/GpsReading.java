package app.model;

/**
 * One accelerometer reading together with the location data current when it was taken.
 */
public class GpsReading {
    private long timestamp;
    // the filtered acceleration on the selected axis
    private float speed;
    // the filtered acceleration vector's length, signed like speed
    private double magnitude;
    // 1 while the vehicle's speed is inside the recording window, otherwise 0
    private int satelliteCount;
    // vehicle speed in km/h
    private float heading;
    // latitude and longitude, as text
    private String label;
    private String note;
    // location accuracy in metres
    private float altitude;

    public GpsReading(long timestamp, float speed, double magnitude, int satelliteCount, float heading,
                      String label, String note, float altitude) {
        this.timestamp = timestamp;
        this.speed = speed;
        this.magnitude = magnitude;
        this.satelliteCount = satelliteCount;
        this.heading = heading;
        this.label = label;
        this.note = note;
        this.altitude = altitude;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public float getSpeed() {
        return speed;
    }

    public int getSatelliteCount() {
        return satelliteCount;
    }

    public float getHeading() {
        return heading;
    }

    public String getLabel() {
        return label;
    }

    public String getNote() {
        return note;
    }

    public float getAltitude() {
        return altitude;
    }
}
