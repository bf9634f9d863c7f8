/*
 * Table-mapped cache row holding a key, a typed payload and its creation time. Equality and hash
 * use only the key, so two rows with the same key count as equal in sets and maps even when their
 * data or ids differ.
 */
package vn.com.welrinix.library.cache;

import java.util.Date;

import vn.com.welrinix.library.data.mapping.Column;
import vn.com.welrinix.library.data.mapping.Table;
import vn.com.welrinix.library.entities.EntityInfo;

@Table("Caches")
public class CacheInfo<T extends ICache> extends EntityInfo {

    private static final long serialVersionUID = -3080921303524474781L;
    @Column
    private String Key;
    @Column
    private T Data;
    @Column
    private Date TimeCreated;

    public String getKey() {
        return Key;
    }

    public void setKey(String key) {
        Key = key;
    }

    public T getData() {
        return Data;
    }

    public void setData(T data) {
        Data = data;
    }

    public Date getTimeCreated() {
        return TimeCreated;
    }

    public void setTimeCreated(Date timeCreated) {
        TimeCreated = timeCreated;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null key hashes to 31 (31 * 1 + 0), which agrees with equals treating two null keys as
        // equal.
        result = prime * result + ((Key == null) ? 0 : Key.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Requires the exact class, so a subclass instance never equals a plain CacheInfo.
        if (getClass() != obj.getClass()) return false;
        CacheInfo other = (CacheInfo) obj;
        if (Key == null) {
            if (other.Key != null) return false;
        } else if (!Key.equals(other.Key)) return false;
        return true;
    }
}
