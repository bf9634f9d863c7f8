package vn.com.welrinix.library.cache;

import java.io.Serializable;

/**
 * Data kept by CacheProvider; it is stored as a serialized BLOB.
 */
public interface ICache extends Serializable {
}
