package app.model;

/**
 * One roughness result: a 100 m segment of a trip, as stored in table biResult. The comment on
 * each field names its column.
 */
public class SegmentRecord {
    private String code;            // id
    private String routeId;         // tripId
    private String roadName;        // name, the sensor the value comes from
    private String region;          // bi, the roughness value
    private String startChainage;   // accuracy, the share of readings with a good fix
    private String endChainage;     // startLat
    private String status;          // endLat
    private String notes;           // startLong
    private String category;        // endLong
    private int count;              // avgSpeed
    private String surveyorName;    // dam_bi
    private int length;             // orderId, the segment's number in the trip
    private String timestamp;       // chainage, as "major/minor"
    private int rank;               // potholecount
    private String description;     // recordedDate
    private String startLatRad;
    private String endLatRad;
    private String startLongRad;
    private String endLongRad;

    public SegmentRecord() {
    }

    /**
     * A newly measured segment, before it has an id.
     */
    public SegmentRecord(String routeId, String roadName, String region, String startChainage,
                         String endChainage, String status, String notes, String category, int count,
                         int length, String timestamp, int rank, String description) {
        this.routeId = routeId;
        this.roadName = roadName;
        this.region = region;
        this.startChainage = startChainage;
        this.endChainage = endChainage;
        this.status = status;
        this.notes = notes;
        this.category = category;
        this.count = count;
        this.length = length;
        this.timestamp = timestamp;
        this.rank = rank;
        this.description = description;
    }

    /**
     * A segment read back from the database.
     */
    public SegmentRecord(String code, String routeId, String roadName, String region, String startChainage,
                         String endChainage, String status, String notes, String category, int count,
                         int rank, String description, String startLatRad, String endLatRad,
                         String startLongRad, String endLongRad) {
        this.code = code;
        this.routeId = routeId;
        this.roadName = roadName;
        this.region = region;
        this.startChainage = startChainage;
        this.endChainage = endChainage;
        this.status = status;
        this.notes = notes;
        this.category = category;
        this.count = count;
        this.rank = rank;
        this.description = description;
        this.startLatRad = startLatRad;
        this.endLatRad = endLatRad;
        this.startLongRad = startLongRad;
        this.endLongRad = endLongRad;
    }

    public String getCode() {
        return code;
    }

    public String getRouteId() {
        return routeId;
    }

    public String getRoadName() {
        return roadName;
    }

    public String getRegion() {
        return region;
    }

    public String getStartChainage() {
        return startChainage;
    }

    public String getEndChainage() {
        return endChainage;
    }

    public void setEndChainage(String endChainage) {
        this.endChainage = endChainage;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getCount() {
        return count;
    }

    public String getSurveyorName() {
        return surveyorName;
    }

    public int getLength() {
        return length;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public int getRank() {
        return rank;
    }

    public String getDescription() {
        return description;
    }
}
