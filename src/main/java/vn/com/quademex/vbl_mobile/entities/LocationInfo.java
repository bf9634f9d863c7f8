package vn.com.quademex.vbl_mobile.entities;

import android.location.Location;

import vn.com.welrinix.library.data.mapping.Column;
import vn.com.welrinix.library.data.mapping.Table;
import vn.com.welrinix.library.entities.EntityInfo;

/**
 * Maps to "WorkLocations". Each instance is one fix taken from an android Location, tagged with a
 * UID.
 */
@Table("WorkLocations")
public class LocationInfo extends EntityInfo {

    private static final long serialVersionUID = 4364567651667763445L;

    //<editor-fold defaultstate="collapsed" desc="Mapping columns">

    @Column
    private String UID;
    @Column
    private String Provider;
    @Column
    private long Time;
    @Column
    private double Latitude;
    @Column
    private double Longitude;
    /**
     * Accuracy, Altitude, Speed and Bearing are boxed so that null can mean the fix did not report
     * the value. A reported 0 stays distinct from a missing one.
     */
    @Column
    private Float Accuracy;
    @Column
    private Double Altitude;
    @Column
    private Float Speed;
    @Column
    private Float Bearing;
    @Column
    private int Status;

    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Constructors">
    public LocationInfo() {
        // Matches the Location constructor, so every new record starts at status 0 whichever
        // constructor is used.
        this.Status = 0;
    }

    /**
     * Latitude, longitude, time and provider are always copied. The four optional values are set
     * only when the matching has*() check passes; otherwise they stay null. A null location throws
     * NullPointerException.
     */
    public LocationInfo(String UID, Location location) {
        this.UID = UID;
        this.Provider = location.getProvider();
        // Without these checks, the getters return 0 for absent values, which would be stored as
        // if measured.
        if (location.hasAccuracy()) {
            this.Accuracy = location.getAccuracy();
        }
        if (location.hasAltitude()) {
            this.Altitude = location.getAltitude();
        }
        if (location.hasBearing()) {
            this.Bearing = location.getBearing();
        }
        if (location.hasSpeed()) {
            this.Speed = location.getSpeed();
        }
        this.Latitude = location.getLatitude();
        this.Longitude = location.getLongitude();
        // UTC milliseconds since the epoch, as reported by the fix.
        this.Time = location.getTime();
        this.Status = 0;
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Getters & Setters">

    /**
     * @return the UID
     */
    public final String getUID() {
        return UID;
    }

    /**
     * @param UID the UID to set
     */
    public final void setUID(String UID) {
        this.UID = UID;
    }

    /**
     * @return the Provider
     */
    public final String getProvider() {
        return Provider;
    }

    /**
     * @param Provider the Provider to set
     */
    public final void setProvider(String Provider) {
        this.Provider = Provider;
    }

    /**
     * @return the Time
     */
    public final long getTime() {
        return Time;
    }

    /**
     * @param Time the Time to set
     */
    public final void setTime(long Time) {
        this.Time = Time;
    }

    /**
     * @return the Latitude
     */
    public final double getLatitude() {
        return Latitude;
    }

    /**
     * @param Latitude the Latitude to set
     */
    public final void setLatitude(double Latitude) {
        this.Latitude = Latitude;
    }

    /**
     * @return the Longitude
     */
    public final double getLongitude() {
        return Longitude;
    }

    /**
     * @param Longitude the Longitude to set
     */
    public final void setLongitude(double Longitude) {
        this.Longitude = Longitude;
    }

    /**
     * @return the Accuracy
     */
    public final Float getAccuracy() {
        return Accuracy;
    }

    /**
     * @param Accuracy the Accuracy to set
     */
    public final void setAccuracy(Float Accuracy) {
        this.Accuracy = Accuracy;
    }

    /**
     * @return the Altitude
     */
    public final Double getAltitude() {
        return Altitude;
    }

    /**
     * @param Altitude the Altitude to set
     */
    public final void setAltitude(Double Altitude) {
        this.Altitude = Altitude;
    }

    /**
     * @return the Speed
     */
    public final Float getSpeed() {
        return Speed;
    }

    /**
     * @param Speed the Speed to set
     */
    public final void setSpeed(Float Speed) {
        this.Speed = Speed;
    }

    /**
     * @return the Bearing
     */
    public final Float getBearing() {
        return Bearing;
    }

    /**
     * @param Bearing the Bearing to set
     */
    public final void setBearing(Float Bearing) {
        this.Bearing = Bearing;
    }

    /**
     * @return the Status
     */
    public final int getStatus() {
        return Status;
    }

    /**
     * @param Status the Status to set
     */
    public final void setStatus(int Status) {
        this.Status = Status;
    }

    //</editor-fold>
}
