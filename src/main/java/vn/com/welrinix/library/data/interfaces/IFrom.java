/*
 * A stage of a fluent query builder that comes after the source. Each call returns the next stage,
 * and every join kind takes a table name or an ISelect subquery with an alias.
 */
package vn.com.welrinix.library.data.interfaces;

public interface IFrom {
	IWhere where(String where);

	IGroupBy groupBy(String groupBy);

	IOrderBy orderBy(String orderBy);

	ISelect select(String... columns);

	IJoin join(String tables, String alias);

	IJoin join(ISelect selects, String alias);

	IJoin leftJoin(String tables, String alias);

	IJoin leftJoin(ISelect selects, String alias);

	IJoin rightJoin(String tables, String alias);

	IJoin rightJoin(ISelect selects, String alias);

	IJoin fullJoin(String tables, String alias);

	IJoin fullJoin(ISelect selects, String alias);
}
