package app.model;

import app.util.CountryUnits;

/**
 * A stored segment near the current location that AlertService may warn about.
 */
public class RoadSegment {
    // the biResult row id
    private String label;
    // bearing of the segment
    private String surface;
    // notificationRefId of the row
    private String startPoint;
    // start latitude and longitude
    private String endPoint;
    private String notes;
    private CountryUnits.PotholeStatus type;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSurface(String surface) {
        this.surface = surface;
    }

    public void setStartPoint(String startPoint) {
        this.startPoint = startPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public CountryUnits.PotholeStatus getType() {
        return type;
    }

    public void setType(CountryUnits.PotholeStatus type) {
        this.type = type;
    }
}
