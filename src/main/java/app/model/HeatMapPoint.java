/*
 * Holds a segment's two end points and its category as strings. All five are set once in the
 * constructor and read only through getters. Nothing here parses the coordinates or checks that
 * the category is one of the three letters.
 */
package app.model;

/**
 * One roughness reading fetched from the server: a segment and its category ("G", "A" or "P").
 */
public class HeatMapPoint {
    private String startLat;
    private String startLong;
    private String endLat;
    private String endLong;
    private String category;

    /**
     * Parameters run start then end, with latitude before longitude, the same order as the
     * getters.
     */
    public HeatMapPoint(String startLat, String startLong, String endLat, String endLong, String category) {
        this.startLat = startLat;
        this.startLong = startLong;
        this.endLat = endLat;
        this.endLong = endLong;
        this.category = category;
    }

    public String getStartLat() {
        return startLat;
    }

    public String getStartLong() {
        return startLong;
    }

    public String getEndLat() {
        return endLat;
    }

    public String getEndLong() {
        return endLong;
    }

    public String getCategory() {
        return category;
    }
}
