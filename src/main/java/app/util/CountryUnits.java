/*
 * Keeps the shared constants and enums in an interface, so a class that implements it can use them
 * without qualifying. The names and units arrays are matched by index and must stay the same
 * length.
 */
package app.util;

/**
 * Constants shared by the screens and services that implement it: the distance unit of each
 * country, the preference value kinds and the states used across the app.
 */
public interface CountryUnits {

    /**
     * Country names as Geocoder's Address.getCountryName gives them. units[i] is the distance unit
     * of names[i]; TripDatabase seeds both into table countryunit, and any unit other than "km"
     * is shown in miles.
     */
    String[] names = {"India", "United States", "United Kingdom", "Liberia"};
    String[] units = {"km", "miles", "miles", "miles"};

    /**
     * Appended to MyApp.serverUrl to sync trips.
     */
    String syncTripsUrl = "/roughness/trip/save";

    /**
     * The type a preference is stored as; see AppUtils.loadFromPrefs.
     */
    enum ValueKind {
        /**
         * STRING is also what loadFromPrefs uses for any kind it does not list.
         */
        STRING, INT, FLOAT, BOOLEAN
    }

    /**
     * The roughness ranges held by MyApp.getRange.
     */
    enum RangeType {
        GOOD, AVG, BAD, EXCELLENT
    }

    /**
     * Alert state of a nearby segment in AlertService: NEW, then USED after the first warning and
     * DELETE after the second.
     */
    enum PotholeStatus {
        NEW, USED, DELETE
    }

    enum TripState {
        START, STOP
    }
}
