/*
 * Select step: asList maps the rows to a list of the given EntityInfo subtype, and UnionAll begins
 * another IFrom.
 */
package vn.com.welrinix.library.data.interfaces;

import java.util.List;

import vn.com.welrinix.library.entities.EntityInfo;

public interface ISelect {
	<T extends EntityInfo> List<T> asList(Class<T> _class);

	IFrom UnionAll();
}
