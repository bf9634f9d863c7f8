/*
 * Entity for string key/value settings, mapped by @Table("Settings"), with Key as primary key and
 * Value as an ordinary column.
 */
package vn.com.welrinix.library.entities;

import vn.com.welrinix.library.data.mapping.Column;
import vn.com.welrinix.library.data.mapping.Table;

/**
 * System table that every DbContext database creates: one value per key.
 */
@Table("Settings")
public class SettingInfo extends EntityInfo {

	private static final long serialVersionUID = 4216803405511352570L;
	@Column(IsPrimaryKey = true)
	private String Key;
	@Column
	private String Value;
}
