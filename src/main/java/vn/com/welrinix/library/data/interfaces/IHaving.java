/*
 * Step after HAVING: leads on to ORDER BY, LIMIT or the closing select.
 */
package vn.com.welrinix.library.data.interfaces;

public interface IHaving {
	IOrderBy orderBy(String orderBy);

	ISelect select(String... columns);

	ILimit limit(int count);

	ILimit limit(int count, int offset);
}
