/*
 * A mutable holder filled field by field through setters, since it has only the default
 * constructor. Only the id and the status can be read back. A segment's alert progress is recorded
 * by calling setStatus with a CountryUnits.PotholeStatus value.
 */
package app.model;

import app.util.CountryUnits;

/**
 * A stored segment near the current location that AlertService may warn about.
 */
public class RoadSegment {
    // the biResult row id
    private String id;
    private String bearing;
    private String notificationRefId;
    private String startLat;
    private String startLong;
    /**
     * Null until setStatus is called, because no constructor sets it.
     */
    private CountryUnits.PotholeStatus status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBearing(String bearing) {
        this.bearing = bearing;
    }

    public void setNotificationRefId(String notificationRefId) {
        this.notificationRefId = notificationRefId;
    }

    public void setStartLat(String startLat) {
        this.startLat = startLat;
    }

    public void setStartLong(String startLong) {
        this.startLong = startLong;
    }

    public CountryUnits.PotholeStatus getStatus() {
        return status;
    }

    public void setStatus(CountryUnits.PotholeStatus status) {
        this.status = status;
    }
}
