/*
 * One searchable field/value pair for a cache entry, stored in the Searchs table and linked to its
 * CacheInfo row through CacheId. A null SearchValue carries meaning, because lookups match it with
 * IS NULL, while the CacheId and SearchField columns are declared not nullable.
 */
package vn.com.welrinix.library.cache;

import vn.com.welrinix.library.data.mapping.Column;
import vn.com.welrinix.library.data.mapping.Table;
import vn.com.welrinix.library.entities.EntityInfo;

@Table("Searchs")
public class SearchInfo extends EntityInfo {

    private static final long serialVersionUID = -5754931930566502890L;
    @Column(CanBeNull = false)
    private long CacheId;
    @Column(CanBeNull = false)
    private String SearchField;
    @Column
    private String SearchValue;

    public long getCacheId() {
        return CacheId;
    }

    public void setCacheId(long cacheId) {
        CacheId = cacheId;
    }

    public String getSearchField() {
        return SearchField;
    }

    public void setSearchField(String searchField) {
        SearchField = searchField;
    }

    public String getSearchValue() {
        return SearchValue;
    }

    public void setSearchValue(String searchValue) {
        SearchValue = searchValue;
    }

}
