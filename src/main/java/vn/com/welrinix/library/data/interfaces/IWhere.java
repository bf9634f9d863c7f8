/*
 * Step after WHERE: leads on to GROUP BY, ORDER BY, LIMIT or select.
 */
package vn.com.welrinix.library.data.interfaces;

public interface IWhere {
	ISelect select(String... columns);

	IGroupBy groupBy(String groupBy);

	IOrderBy orderBy(String orderBy);

	ILimit limit(int count);

	ILimit limit(int count, int offset);
}
