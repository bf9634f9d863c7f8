package vn.com.quademex.vbl_mobile.entities;

import vn.com.welrinix.library.data.mapping.Column;
import vn.com.welrinix.library.data.mapping.Table;
import vn.com.welrinix.library.entities.EntityInfo;

/**
 * Maps to "WorkingPhotos": one row per photo, identified by Id, tagged with UID and Time.
 */
@Table("WorkingPhotos")
public class WorkingPhotoInfo extends EntityInfo {

    private static final long serialVersionUID = 4439493328274229075L;

    //<editor-fold defaultstate="collapsed" desc="Mapping columns">

    @Column
    private Integer Id;
    @Column
    private String UID;
    
    /**
     * Primitive long, so an unset time reads as 0 rather than null, unlike the boxed Id.
     */
    @Column
    private long Time;
    @Column
    private String PhotoUrl;

    /**
     * No constructor sets this, so new instances start at the int default of 0.
     */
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
     * @return the PhotoUrl
     */
    public final String getPhotoUrl() {
        return PhotoUrl;
    }

    /**
     * @param PhotoUrl the PhotoUrl to set
     */
    public final void setPhotoUrl(String PhotoUrl) {
        this.PhotoUrl = PhotoUrl;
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
