package vn.com.quademex.vbl_mobile.entities;

import vn.com.welrinix.library.data.mapping.Column;
import vn.com.welrinix.library.data.mapping.Table;
import vn.com.welrinix.library.entities.EntityInfo;

/**
 * Maps to the "Address" table. AddressType holds one of the level constants below, from AREA = 1
 * through TOWN = 5.
 */
@Table("Address")
public class AddressInfo extends EntityInfo{
    /**
     * Keep this value fixed: Java serialization compares it, and changing it makes instances
     * written by earlier builds fail to deserialize.
     */
    private static final long serialVersionUID = -2935607013907559179L;

    //<editor-fold defaultstate="collapsed" desc="Static fields">
    /**
     * Vung
     */
    public static final long AREA = 1;
    /**
     * Mien
     */
    public static final long REGION = 2;
    /**
     * Tinh
     */
    public static final long PROVINCE = 3;
    /**
     * Quan/Huyen
     */
    public static final long DISTRICT = 4;
    /**
     * Xa/phuong
     */
    public static final long TOWN = 5;

    //</editor-fold >

    //<editor-fold defaultstate="collapsed" desc="Mapping columns">

    @Column
    private int Id;
    /**
     * Boxed, unlike Id, so it can be null. Unboxing a null getParentId() into an int throws
     * NullPointerException.
     */
    @Column
    private Integer ParentId;
    @Column
    private String AddressName;
    /**
     * Stored as int while the level constants are long. Comparisons widen without trouble, but
     * assigning a constant here needs a cast.
     */
    @Column
    private int AddressType;

    //</editor-fold >

    //<editor-fold defaultstate="collapsed" desc="Getters & Setters">

    /**
     * @return the Id
     */
    public final int getId() {
        return Id;
    }

    /**
     * @param Id the Id to set
     */
    public final void setId(int Id) {
        this.Id = Id;
    }

    /**
     * @return the ParentId
     */
    public final Integer getParentId() {
        return ParentId;
    }

    /**
     * @param ParentId the ParentId to set
     */
    public final void setParentId(Integer ParentId) {
        this.ParentId = ParentId;
    }

    /**
     * @return the AddressName
     */
    public final String getAddressName() {
        return AddressName;
    }

    /**
     * @param AddressName the AddressName to set
     */
    public final void setAddressName(String AddressName) {
        this.AddressName = AddressName;
    }

    /**
     * @return the AddressType
     */
    public final int getAddressType() {
        return AddressType;
    }

    /**
     * @param AddressType the AddressType to set
     */
    public final void setAddressType(int AddressType) {
        this.AddressType = AddressType;
    }

    //</editor-fold >
}
