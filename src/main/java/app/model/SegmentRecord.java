/*
 * Carries one segment's values between the measuring code and the database, mostly as strings. The
 * measuring constructor sets orderId and chainage but leaves id and the radian fields null. The
 * read-back constructor sets id and the four radian coordinates but leaves orderId at 0 and
 * chainage null. Only the four degree coordinates have setters, so a caller can move a segment's
 * end points after it is built.
 */
package app.model;

/**
 * One roughness result: a 100 m segment of a trip, as stored in table biResult. Each field is
 * named after its column.
 */
public class SegmentRecord {
    private String id;
    private String tripId;
    private String sensorName;      // column name: the sensor the value comes from
    private String bi;              // the roughness value
    private String accuracy;        // the share of readings with a good fix
    private String startLat;
    private String endLat;
    private String startLong;
    private String endLong;
    /**
     * An int, so it is 0 when built with the default constructor.
     */
    private int avgSpeed;
    private String damBi;           // dam_bi
    private int orderId;            // the segment's number in the trip
    private String chainage;        // as "major/minor"
    private int potholeCount;
    private String recordedDate;
    /**
     * Radian coordinates kept as text and set only by the read-back constructor. This class never
     * derives them from the degree fields, so the caller must keep the two in step.
     */
    private String startLatRad;
    private String endLatRad;
    private String startLongRad;
    private String endLongRad;

    /**
     * Leaves every string null and every int 0.
     */
    public SegmentRecord() {
    }

    /**
     * A newly measured segment, before it has an id.
     */
    public SegmentRecord(String tripId, String sensorName, String bi, String accuracy,
                         String startLat, String endLat, String startLong, String endLong, int avgSpeed,
                         int orderId, String chainage, int potholeCount, String recordedDate) {
        // id, damBi and the four radian fields stay null in this form.
        this.tripId = tripId;
        this.sensorName = sensorName;
        this.bi = bi;
        this.accuracy = accuracy;
        this.startLat = startLat;
        this.endLat = endLat;
        this.startLong = startLong;
        this.endLong = endLong;
        this.avgSpeed = avgSpeed;
        this.orderId = orderId;
        this.chainage = chainage;
        this.potholeCount = potholeCount;
        this.recordedDate = recordedDate;
    }

    /**
     * A segment read back from the database.
     */
    public SegmentRecord(String id, String tripId, String sensorName, String bi, String accuracy,
                         String startLat, String endLat, String startLong, String endLong, int avgSpeed,
                         int potholeCount, String recordedDate, String startLatRad, String endLatRad,
                         String startLongRad, String endLongRad) {
        // In this form orderId stays 0 and chainage stays null, so code reading them from such a
        // record sees no order or chainage.
        this.id = id;
        this.tripId = tripId;
        this.sensorName = sensorName;
        this.bi = bi;
        this.accuracy = accuracy;
        this.startLat = startLat;
        this.endLat = endLat;
        this.startLong = startLong;
        this.endLong = endLong;
        this.avgSpeed = avgSpeed;
        this.potholeCount = potholeCount;
        this.recordedDate = recordedDate;
        this.startLatRad = startLatRad;
        this.endLatRad = endLatRad;
        this.startLongRad = startLongRad;
        this.endLongRad = endLongRad;
    }

    public String getId() {
        return id;
    }

    public String getTripId() {
        return tripId;
    }

    public String getSensorName() {
        return sensorName;
    }

    public String getBi() {
        return bi;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public String getStartLat() {
        return startLat;
    }

    /**
     * Setters exist only for the four degree coordinates; every other field is fixed by the
     * constructor used.
     */
    public void setStartLat(String startLat) {
        this.startLat = startLat;
    }

    public String getEndLat() {
        return endLat;
    }

    public void setEndLat(String endLat) {
        this.endLat = endLat;
    }

    public String getStartLong() {
        return startLong;
    }

    public void setStartLong(String startLong) {
        this.startLong = startLong;
    }

    public String getEndLong() {
        return endLong;
    }

    public void setEndLong(String endLong) {
        this.endLong = endLong;
    }

    public int getAvgSpeed() {
        return avgSpeed;
    }

    public String getDamBi() {
        return damBi;
    }

    public int getOrderId() {
        return orderId;
    }

    public String getChainage() {
        return chainage;
    }

    public int getPotholeCount() {
        return potholeCount;
    }

    public String getRecordedDate() {
        return recordedDate;
    }
}
