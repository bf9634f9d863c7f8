/*
 * Entity of the Bundles table pairing a string key with a string value; BundleKey is the primary
 * key, so each key names at most one row.
 */
package vn.com.welrinix.library.bundle;

import vn.com.welrinix.library.data.mapping.Column;
import vn.com.welrinix.library.data.mapping.Table;
import vn.com.welrinix.library.entities.EntityInfo;

/**
 * Row of table "Bundles": a serialized Bundle stored under its key.
 */
@Table("Bundles")
public class BundleInfo extends EntityInfo {

	/**
	 * Fixed serialization id keeps serialized forms readable while it stays unchanged.
	 */
	private static final long serialVersionUID = -1843592217605313476L;
	@Column(IsPrimaryKey = true)
	private String BundleKey;
	@Column
	private String BundleValue;

	public String getBundleKey() {
		return BundleKey;
	}

	public void setBundleKey(String bundleKey) {
		BundleKey = bundleKey;
	}

	public String getBundleValue() {
		return BundleValue;
	}

	public void setBundleValue(String bundleValue) {
		BundleValue = bundleValue;
	}
}
