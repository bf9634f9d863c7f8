package vn.com.quademex.vbl_mobile.entities;

import vn.com.welrinix.library.core.StringUtils;
import vn.com.welrinix.library.data.mapping.Column;
import vn.com.welrinix.library.data.mapping.Table;
import vn.com.welrinix.library.entities.EntityInfo;

/**
 * Maps to "Workings". Each row has a start side (StartTime, SLatitude, SLongitude, StartAddress,
 * StartImage) and an end side (EndTime, Latitude, Longitude, EndAddress, EndImage); getSAddress
 * and getEAddress pair them this way. Id and the time and coordinate fields are boxed, so they
 * read as null until set.
 */
@Table("Workings")
public class WorkingInfo extends EntityInfo {
    private static final long serialVersionUID = 4295883437223135097L;

    //<editor-fold defaultstate="collapsed" desc="Mapping columns">

    @Column
    private Integer Id;
    @Column
    private String UID;
    @Column
    private Long StartTime;
    @Column
    private Long EndTime;
    @Column
    private Double SLatitude;
    @Column
    private Double SLongitude;
    /**
     * These unprefixed coordinates belong to the end side: getEAddress falls back to them, not to
     * SLatitude/SLongitude.
     */
    @Column
    private Double Latitude;
    @Column
    private Double Longitude;    
    @Column
    private String StartAddress;
    @Column
    private String EndAddress;
    @Column
    private String StartImage;
    @Column
    private String EndImage;
    @Column
    private Float Speed;
    @Column
    private Float MinSpeed;
    @Column
    private Float MaxSpeed;
    /**
     * Primitive, so an unset distance reads as 0 rather than null, unlike the boxed speed fields.
     */
    @Column
    private double Distance;

    @Column
    private int Status;
        
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Getters & Setters">

    /**
     * @return the Id
     */
    public final Integer getId() {
        return Id;
    }

    /**
     * @param Id the Id to set
     */
    public final void setId(Integer Id) {
        this.Id = Id;
    }   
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
     * @return the StartTime
     */
    public final Long getStartTime() {
        return StartTime;
    }

    /**
     * @param StartTime the StartTime to set
     */
    public final void setStartTime(Long StartTime) {
        this.StartTime = StartTime;
    }

    /**
     * @return the StartAddress
     */
    public final String getStartAddress() {
        return StartAddress;
    }

    /**
     * @param StartAddress the StartAddress to set
     */
    public final void setStartAddress(String StartAddress) {
        this.StartAddress = StartAddress;
    }
   
    /**
     * @return the Distance
     */
    public final double getDistance() {
        return Distance;
    }

    /**
     * @param Distance the Distance to set
     */
    public final void setDistance(double Distance) {
        this.Distance = Distance;
    }

    /**
     * @return the MinSpeed
     */
    public final Float getMinSpeed() {
        return MinSpeed;
    }

    /**
     * @param MinSpeed the MinSpeed to set
     */
    public final void setMinSpeed(Float MinSpeed) {
        this.MinSpeed = MinSpeed;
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
     * @return the MaxSpeed
     */
    public final Float getMaxSpeed() {
        return MaxSpeed;
    }

    /**
     * @param MaxSpeed the MaxSpeed to set
     */
    public final void setMaxSpeed(Float MaxSpeed) {
        this.MaxSpeed = MaxSpeed;
    }

    /**
     * @return the Latitude
     */
    public final Double getLatitude() {
        return Latitude;
    }

    /**
     * @param Latitude the Latitude to set
     */
    public final void setLatitude(Double Latitude) {
        this.Latitude = Latitude;
    }

    /**
     * @return the Longitude
     */
    public final Double getLongitude() {
        return Longitude;
    }

    /**
     * @param Longitude the Longitude to set
     */
    public final void setLongitude(Double Longitude) {
        this.Longitude = Longitude;
    }

    /**
     * @return the EndTime
     */
    public final Long getEndTime() {
        return EndTime;
    }

    /**
     * @param EndTime the EndTime to set
     */
    public final void setEndTime(Long EndTime) {
        this.EndTime = EndTime;
    }

    /**
     * @return the EndAddress
     */
    public final String getEndAddress() {
        return EndAddress;
    }

    /**
     * @param EndAddress the EndAddress to set
     */
    public final void setEndAddress(String EndAddress) {
        this.EndAddress = EndAddress;
    }
        
    /**
     * @return the StartImage
     */
    public final String getStartImage() {
        return StartImage;
    }

    /**
     * @param StartImage the StartImage to set
     */
    public final void setStartImage(String StartImage) {
        this.StartImage = StartImage;
    }

    /**
     * @return the EndImage
     */
    public final String getEndImage() {
        return EndImage;
    }

    /**
     * @param EndImage the EndImage to set
     */
    public final void setEndImage(String EndImage) {
        this.EndImage = EndImage;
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
    
     /**
     * @return the SLatitude
     */
    public final Double getSLatitude() {
        return SLatitude;
    }

    /**
     * @param SLatitude the SLatitude to set
     */
    public final void setSLatitude(Double SLatitude) {
        this.SLatitude = SLatitude;
    }

    /**
     * @return the SLongitude
     */
    public final Double getSLongitude() {
        return SLongitude;
    }

    /**
     * @param SLongitude the SLongitude to set
     */
    public final void setSLongitude(Double SLongitude) {
        this.SLongitude = SLongitude;
    }
    
    /**
     * Returns StartAddress unless IsNullOrWhiteSpace reports it blank. In that case it returns the
     * start coordinates, e.g. SLatitude 21.0285 and SLongitude 105.8542 give "Toạ độ: 21.0285
     * 105.8542". A null coordinate prints as "null", and very small values use exponent form such
     * as "1.0E-4".
     */
    public String getSAddress(){
        return StringUtils.IsNullOrWhiteSpace(StartAddress) ? "Toạ độ: " + SLatitude + " " + SLongitude : StartAddress;
    }
    
    /**
     * Same rule for the end side: EndAddress, or else Latitude and Longitude in the same "Toạ độ:
     * " format.
     */
    public String getEAddress(){
        return StringUtils.IsNullOrWhiteSpace(EndAddress) ? "Toạ độ: " + Latitude + " " + Longitude : EndAddress;
    }

    //</editor-fold>
}
