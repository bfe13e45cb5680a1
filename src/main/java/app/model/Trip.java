/*
 * Mirrors a trip row. Four constructors fill different subsets of fields. Each non-empty
 * constructor first delegates to the five-field one, so id, name, distance, time and recordingDate
 * are always set the same way. Fields a constructor skips stay null, 0 or false until a setter
 * changes them. RangeCalculator builds its result with the empty constructor and fills only the
 * good and average ranges.
 */
package app.model;

/**
 * One recorded trip, as stored in table trip.
 */
public class Trip {
    private String id;
    private String name;
    /**
     * Distance and time are kept as text and, unlike name and recordingDate, can be replaced
     * through setters.
     */
    private String distance;
    private String time;
    private String recordingDate;
    private String startPoint;
    private String endPoint;
    private String engineerName;
    /**
     * The start chainage is held as two ints, one named for kilometres and one for metres.
     */
    private int startChainageKm;
    private int startChainageMt;
    private boolean chainageAscending;
    /**
     * The four ranges are set without any ordering check. The bad and excellent ranges come only
     * from the long constructor or their setters.
     */
    private int goodRange;
    private int avgRange;
    private int badRange;
    private int excellentRange;
    private boolean autoCreated;
    private String tripMode;
    private boolean offline;
    private int vehicleType;
    private int completed;
    private String country;
    private int uploaded;

    /**
     * Used by RangeCalculator. Every field starts null, 0 or false.
     */
    public Trip() {
    }

    /**
     * Sets only the basic columns; ranges, flags and counters stay 0 or false.
     */
    public Trip(String id, String name, String distance, String time, String recordingDate) {
        this.id = id;
        this.name = name;
        this.distance = distance;
        this.time = time;
        this.recordingDate = recordingDate;
    }

    public Trip(String id, String name, String distance, String time, String recordingDate, int completed,
                int goodRange, String startPoint, String endPoint, String country) {
        // Adds completion, good range, end points and country; the average, bad and excellent
        // ranges stay 0.
        this(id, name, distance, time, recordingDate);
        this.completed = completed;
        this.goodRange = goodRange;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.country = country;
    }

    public Trip(String id, String name, String distance, String time, String recordingDate, String startPoint,
                String endPoint, String engineerName, int startChainageKm, int startChainageMt,
                boolean chainageAscending, int goodRange, int avgRange, int badRange,
                int excellentRange, boolean autoCreated, String tripMode, boolean offline, int vehicleType) {
        // This form covers the recording settings, but completed stays 0 and country null.
        // uploaded is never set by a constructor, only by setUploaded.
        this(id, name, distance, time, recordingDate);
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.engineerName = engineerName;
        this.startChainageKm = startChainageKm;
        this.startChainageMt = startChainageMt;
        this.chainageAscending = chainageAscending;
        this.goodRange = goodRange;
        this.avgRange = avgRange;
        this.badRange = badRange;
        this.excellentRange = excellentRange;
        this.autoCreated = autoCreated;
        this.tripMode = tripMode;
        this.offline = offline;
        this.vehicleType = vehicleType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getRecordingDate() {
        return recordingDate;
    }

    public String getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(String startPoint) {
        this.startPoint = startPoint;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getEngineerName() {
        return engineerName;
    }

    public int getStartChainageKm() {
        return startChainageKm;
    }

    public int getStartChainageMt() {
        return startChainageMt;
    }

    public boolean isChainageAscending() {
        return chainageAscending;
    }

    public int getGoodRange() {
        return goodRange;
    }

    public void setGoodRange(int goodRange) {
        this.goodRange = goodRange;
    }

    public int getAvgRange() {
        return avgRange;
    }

    public void setAvgRange(int avgRange) {
        this.avgRange = avgRange;
    }

    public int getBadRange() {
        return badRange;
    }

    public void setBadRange(int badRange) {
        this.badRange = badRange;
    }

    public int getExcellentRange() {
        return excellentRange;
    }

    public void setExcellentRange(int excellentRange) {
        this.excellentRange = excellentRange;
    }

    public boolean isAutoCreated() {
        return autoCreated;
    }

    public int getCompleted() {
        return completed;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getUploaded() {
        return uploaded;
    }

    public void setUploaded(int uploaded) {
        this.uploaded = uploaded;
    }
}
