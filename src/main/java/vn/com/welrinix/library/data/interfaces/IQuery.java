/*
 * Query entry point: the source is a table string, an entity class, a join of two aliased classes,
 * or an aliased subquery.
 */
package vn.com.welrinix.library.data.interfaces;

public interface IQuery {
	IFrom from(String tables);

	IFrom from(Class<?> table);

	IFrom fromJoin(Class<?> tb1, String tb1Alias, Class<?> tb2, String tb2Alias, String on);

	IFrom from(ISelect selects, String alias);
}
