/*
 * Builds SQLite SELECT statements through a chain of step objects and runs them through DbContext.
 * Each step holds the full clause set; each method copies it into a new step of the next type with
 * one clause set, so no step method changes an existing step and an earlier step can start other
 * chains. The return types fix the clause order: from with any joins, where, group by, having,
 * order by and limit, each optional, then select, which alone can run the query or start a UNION
 * ALL. The text comes from SQLiteQueryBuilder.buildQueryString, prefixed with the owning Query's
 * unionAll text.
 */
package vn.com.welrinix.library.data;

import android.database.sqlite.SQLiteQueryBuilder;

import java.util.List;

import vn.com.welrinix.library.data.interfaces.IFrom;
import vn.com.welrinix.library.data.interfaces.IGroupBy;
import vn.com.welrinix.library.data.interfaces.IHaving;
import vn.com.welrinix.library.data.interfaces.IJoin;
import vn.com.welrinix.library.data.interfaces.ILimit;
import vn.com.welrinix.library.data.interfaces.IOrderBy;
import vn.com.welrinix.library.data.interfaces.IQuery;
import vn.com.welrinix.library.data.interfaces.ISelect;
import vn.com.welrinix.library.data.interfaces.IWhere;
import vn.com.welrinix.library.data.mapping.ReflectionAnnotated;
import vn.com.welrinix.library.data.mapping.Table;
import vn.com.welrinix.library.entities.EntityInfo;

/**
 * Each Query is the outer object of every step built from it, which is how all those steps read
 * the same unionAll prefix.
 */
public class Query implements IQuery
{
    /**
     * Only handed to the first step; each step keeps its own reference from then on.
     */
    private final DbContext dbContext;
    // Put before the SQL of each step this Query makes: empty, or the SELECT before a UnionAll().
    private String unionAll = "";

    private Query(DbContext dbContext)
    {
        this.dbContext = dbContext;
    }

    /**
     * A new Query has an empty unionAll, so the SQL of its chain has no prefix.
     */
    public static Query create(DbContext dbContext)
    {
        return new Query(dbContext);
    }

    @Override
    public IFrom from(String tables)
    {
        return new FROM(dbContext, tables);
    }

    @Override
    public IFrom from(Class<?> table)
    {
        // The table name is whatever ReflectionAnnotated.getTable reports for the class, used as
        // the FROM text without quoting or alias.
        Table.TableAttribute tb = ReflectionAnnotated.getTable(table);
        return new FROM(dbContext, tb.getName());
    }

    @Override
    public IFrom fromJoin(Class<?> tb1, String tb1Alias, Class<?> tb2, String tb2Alias, String on)
    {
        Table.TableAttribute table1 = ReflectionAnnotated.getTable(tb1);
        Table.TableAttribute table2 = ReflectionAnnotated.getTable(tb2);
        // For example tables named a and b with aliases x and y and on "x.id=y.aid" give "a AS x
        // INNER JOIN b AS y ON (x.id=y.aid)".
        return new FROM(dbContext, table1.getName() + " AS " + tb1Alias + " INNER JOIN " + table2.getName() + " AS " + tb2Alias + " ON (" + on + ")");
    }

    @Override
    public IFrom from(ISelect selects, String alias)
    {
        // The inner select's whole text, including any UNION ALL prefix it carries, becomes a
        // parenthesised subquery named by the alias.
        return new FROM(dbContext, "( " + selects.toString() + " ) AS " + alias);
    }

    /**
     * First step of a chain: only the tables text is set, distinct is false and every other clause
     * is null; joins extend the tables text and the other methods move on to a later clause.
     */
    private class FROM extends QUERY implements IFrom
    {
        public FROM(DbContext dbContext, String tables)
        {
            super(dbContext, tables, false, null, null, null, null, null, null);
        }

        @Override
        public IGroupBy groupBy(String groupBy)
        {
            // Skips WHERE; the copied where is null here, so the statement has no WHERE clause.
            return new GROUPBY(getDbContext(), getTables(), isDistinct(), getColumns(), getWhere(), groupBy, getHaving(), getOrderBy(), getLimit());
        }

        @Override
        public IOrderBy orderBy(String orderBy)
        {
            return new ORDERBY(getDbContext(), getTables(), isDistinct(), getColumns(), getWhere(), getGroupBy(), getHaving(), orderBy, getLimit());
        }

        @Override
        public IWhere where(String where)
        {
            // The text is inserted as given; buildQueryString adds WHERE only when it is
            // non-empty, so an empty string drops the clause.
            return new WHERE(getDbContext(), getTables(), isDistinct(), getColumns(), where, getGroupBy(), getHaving(), getOrderBy(), getLimit());
        }

        @Override
        public ISelect select(String... columns)
        {
            // Selecting straight from FROM gives a statement with only a FROM clause;
            // buildQueryString writes * when no columns are passed.
            return new SELECT(getDbContext(), getTables(), isDistinct(), columns, getWhere(), getGroupBy(), getHaving(), getOrderBy(), getLimit());
        }

        @Override
        public IJoin join(String tables, String alias)
        {
            // Joins only append to the tables text, so they chain: each on() returns a FROM whose
            // tables text already holds the earlier joins.
            return new JOIN(getDbContext(), getTables() + " INNER JOIN " + tables + " AS " + alias, isDistinct(), getColumns(), getWhere(), getGroupBy(), getHaving(), getOrderBy(), getLimit());
        }

        @Override
        public IJoin join(ISelect selects, String alias)
        {
            // The subquery's SQL is copied in now as text; its columns are then read through the
            // alias in later clauses.
            return new JOIN(getDbContext(), getTables() + " INNER JOIN (" + selects.toString() + ") AS " + alias, isDistinct(), getColumns(), getWhere(), getGroupBy(), getHaving(), getOrderBy(), getLimit());
        }

        @Override
        public IJoin leftJoin(String tables, String alias)
        {
            return new JOIN(getDbContext(), getTables() + " LEFT JOIN " + tables + " AS " + alias, isDistinct(), getColumns(), getWhere(), getGroupBy(), getHaving(), getOrderBy(), getLimit());
        }

        @Override
        public IJoin leftJoin(ISelect selects, String alias)
        {
            return new JOIN(getDbContext(), getTables() + " LEFT JOIN (" + selects.toString() + ") AS " + alias, isDistinct(), getColumns(), getWhere(), getGroupBy(), getHaving(), getOrderBy(), getLimit());
        }

        @Override
        public IJoin rightJoin(String tables, String alias)
        {
            return new JOIN(getDbContext(), getTables() + " RIGHT JOIN " + tables + " AS " + alias, isDistinct(), getColumns(), getWhere(), getGroupBy(), getHaving(), getOrderBy(), getLimit());
        }

        @Override
        public IJoin rightJoin(ISelect selects, String alias)
        {
            return new JOIN(getDbContext(), getTables() + " RIGHT JOIN (" + selects.toString() + ") AS " + alias, isDistinct(), getColumns(), getWhere(), getGroupBy(), getHaving(), getOrderBy(), getLimit());
        }

        @Override
        public IJoin fullJoin(String tables, String alias)
        {
            return new JOIN(getDbContext(), getTables() + " FULL JOIN " + tables + " AS " + alias, isDistinct(), getColumns(), getWhere(), getGroupBy(), getHaving(), getOrderBy(), getLimit());
        }

        @Override
        public IJoin fullJoin(ISelect selects, String alias)
        {
            return new JOIN(getDbContext(), getTables() + " FULL JOIN (" + selects.toString() + ") AS " + alias, isDistinct(), getColumns(), getWhere(), getGroupBy(), getHaving(), getOrderBy(), getLimit());
        }
    }

    /**
     * Reached from FROM or WHERE; having() is offered only here, so a HAVING is only added after a
     * group-by text has been given, as buildQueryString requires.
     */
    private class GROUPBY extends QUERY implements IGroupBy
    {
        public GROUPBY(DbContext dbContext, String tables, boolean distinct, String[] columns, String where, String groupBy, String having, String orderBy, String limit)
        {
            super(dbContext, tables, distinct, columns, where, groupBy, having, orderBy, limit);
        }

        @Override
        public IHaving having(String having)
        {
            return new HAVING(getDbContext(), getTables(), isDistinct(), getColumns(), getWhere(), getGroupBy(), having, getOrderBy(), getLimit());
        }

        @Override
        public IOrderBy orderBy(String orderBy)
        {
            return new ORDERBY(getDbContext(), getTables(), isDistinct(), getColumns(), getWhere(), getGroupBy(), getHaving(), orderBy, getLimit());
        }

        @Override
        public ISelect select(String... columns)
        {
            return new SELECT(getDbContext(), getTables(), isDistinct(), columns, getWhere(), getGroupBy(), getHaving(), getOrderBy(), getLimit());
        }

        @Override
        public ILimit limit(int count)
        {
            // buildQueryString checks the limit text against a digits pattern, so a negative count
            // is rejected with an IllegalArgumentException when the SQL is built.
            return new LIMIT(getDbContext(), getTables(), isDistinct(), getColumns(), getWhere(), getGroupBy(), getHaving(), getOrderBy(), "" + count);
        }

        @Override
        public ILimit limit(int count, int offset)
        {
            // SQLite reads "LIMIT a,b" as offset a, count b
            return new LIMIT(getDbContext(), getTables(), isDistinct(), getColumns(), getWhere(), getGroupBy(), getHaving(), getOrderBy(), offset + "," + count);
        }
    }

    /**
     * Reached only from GROUPBY; every later step keeps the having text as set here.
     */
    private class HAVING extends QUERY implements IHaving
    {
        public HAVING(DbContext dbContext, String tables, boolean distinct, String[] columns, String where, String groupBy, String having, String orderBy, String limit)
        {
            super(dbContext, tables, distinct, columns, where, groupBy, having, orderBy, limit);
        }

        @Override
        public IOrderBy orderBy(String orderBy)
        {
            return new ORDERBY(getDbContext(), getTables(), isDistinct(), getColumns(), getWhere(), getGroupBy(), getHaving(), orderBy, getLimit());
        }

        @Override
        public ISelect select(String... columns)
        {
            return new SELECT(getDbContext(), getTables(), isDistinct(), columns, getWhere(), getGroupBy(), getHaving(), getOrderBy(), getLimit());
        }

        @Override
        public ILimit limit(int count)
        {
            return new LIMIT(getDbContext(), getTables(), isDistinct(), getColumns(), getWhere(), getGroupBy(), getHaving(), getOrderBy(), "" + count);
        }

        @Override
        public ILimit limit(int count, int offset)
        {
            // For example limit(10, 20) gives "20,10": skip 20 rows, then return at most 10.
            return new LIMIT(getDbContext(), getTables(), isDistinct(), getColumns(), getWhere(), getGroupBy(), getHaving(), getOrderBy(), offset + "," + count);
        }
    }

    /**
     * Holds tables text ending in an open join, plus the clauses copied from the FROM it came
     * from.
     */
    private class JOIN extends QUERY implements IJoin
    {
        protected JOIN(DbContext dbContext, String tables, boolean distinct, String[] columns, String where, String groupBy, String having, String orderBy, String limit)
        {
            super(dbContext, tables, distinct, columns, where, groupBy, having, orderBy, limit);
        }

        @Override
        public IFrom on(String condition)
        {
            // This JOIN's tables text plus the condition goes to a fresh FROM; the JOIN stays as
            // it was. Columns, where and other clauses on the JOIN do not carry over. "t1 INNER
            // JOIN t2 AS b" plus on("t1.id=b.id") gives "t1 INNER JOIN t2 AS b ON (t1.id=b.id)".
            String str = getTables() + " ON (" + condition + ")";
            return new FROM(getDbContext(), str);
        }
    }

    /**
     * Last clause step: after a limit only select() remains.
     */
    private class LIMIT extends QUERY implements ILimit
    {
        public LIMIT(DbContext dbContext, String tables, boolean distinct, String[] columns, String where, String groupBy, String having, String orderBy, String limit)
        {
            super(dbContext, tables, distinct, columns, where, groupBy, having, orderBy, limit);
        }

        @Override
        public ISelect select(String... columns)
        {
            return new SELECT(getDbContext(), getTables(), isDistinct(), columns, getWhere(), getGroupBy(), getHaving(), getOrderBy(), getLimit());
        }
    }

    /**
     * The order text is copied as given; after it only limit and select remain.
     */
    private class ORDERBY extends QUERY implements IOrderBy
    {
        public ORDERBY(DbContext dbContext, String tables, boolean distinct, String[] columns, String where, String groupBy, String having, String orderBy, String limit)
        {
            super(dbContext, tables, distinct, columns, where, groupBy, having, orderBy, limit);
        }

        @Override
        public ISelect select(String... columns)
        {
            return new SELECT(getDbContext(), getTables(), isDistinct(), columns, getWhere(), getGroupBy(), getHaving(), getOrderBy(), getLimit());
        }

        @Override
        public ILimit limit(int count)
        {
            return new LIMIT(getDbContext(), getTables(), isDistinct(), getColumns(), getWhere(), getGroupBy(), getHaving(), getOrderBy(), "" + count);
        }

        @Override
        public ILimit limit(int count, int offset)
        {
            return new LIMIT(getDbContext(), getTables(), isDistinct(), getColumns(), getWhere(), getGroupBy(), getHaving(), getOrderBy(), offset + "," + count);
        }
    }

    /**
     * Common state of every step: the eight values buildQueryString takes, plus the DbContext.
     * Being an inner class, each step reads unionAll from its enclosing Query.
     */
    private class QUERY
    {
        /**
         * Shadows the outer Query's field of the same name; steps pass this copy on through
         * getDbContext().
         */
        private final DbContext dbContext;

        protected DbContext getDbContext()
        {
            return dbContext;
        }

        /**
         * Values are stored unchecked; a null clause is left out of the SQL.
         */
        protected QUERY(DbContext dbContext, String tables, boolean distinct, String[] columns, String where, String groupBy, String having, String orderBy, String limit)
        {
            this.dbContext = dbContext;
            this.tables = tables;
            this.distinct = distinct;
            this.columns = columns;
            this.where = where;
            this.groupBy = groupBy;
            this.having = having;
            this.orderBy = orderBy;
            this.limit = limit;
        }

        private String tables = null;
        private String where = null;
        private String groupBy = null;
        private String having = null;
        private String orderBy = null;
        /**
         * Either "count" or "offset,count", as the limit methods build it.
         */
        private String limit = null;
        /**
         * The caller's varargs array is kept as is; null or empty selects every column.
         */
        private String[] columns = null;
        private boolean distinct = false;

        protected String getTables()
        {
            return tables;
        }

        protected void setTables(String tables)
        {
            this.tables = tables;
        }

        protected String getWhere()
        {
            return where;
        }

        protected void setWhere(String where)
        {
            this.where = where;
        }

        protected String getGroupBy()
        {
            return groupBy;
        }

        protected void setGroupBy(String groupBy)
        {
            this.groupBy = groupBy;
        }

        protected String getHaving()
        {
            return having;
        }

        protected void setHaving(String having)
        {
            this.having = having;
        }

        protected String getOrderBy()
        {
            return orderBy;
        }

        protected void setOrderBy(String orderBy)
        {
            this.orderBy = orderBy;
        }

        protected String getLimit()
        {
            return limit;
        }

        protected void setLimit(String limit)
        {
            this.limit = limit;
        }

        protected String[] getColumns()
        {
            return columns;
        }

        protected void setColumns(String[] columns)
        {
            this.columns = columns;
        }

        protected boolean isDistinct()
        {
            return distinct;
        }

        protected void setDistinct(boolean distinct)
        {
            this.distinct = distinct;
        }

        @Override
        public String toString()
        {
            // With unionAll "SELECT a FROM t UNION ALL " and this step selecting b from t, the
            // text is "SELECT a FROM t UNION ALL SELECT b FROM t".
            return unionAll + SQLiteQueryBuilder.buildQueryString(distinct, tables, columns, where, groupBy, having, orderBy, limit);
        }
    }

    /**
     * The only step that runs SQL; asList and UnionAll both use its full text, prefix included.
     */
    private class SELECT extends QUERY implements ISelect
    {
        public SELECT(DbContext dbContext, String tables, boolean distinct, String[] columns, String where, String groupBy, String having, String orderBy, String limit)
        {
            super(dbContext, tables, distinct, columns, where, groupBy, having, orderBy, limit);
        }

        @Override
        public <T extends EntityInfo> List<T> asList(Class<T> _class)
        {
            // Runs at once on the calling thread and returns what DbContext.select gives for the
            // class and this SQL; nothing is queued and no callback is used.
            return getDbContext().select(_class, toString());
        }

        @Override
        public IFrom UnionAll()
        {
            // The next steps belong to a new Query, which puts this SELECT and UNION ALL before
            // each query it builds; they read from the same tables.
            Query union = new Query(getDbContext());
            // This toString already holds any earlier prefix, so repeated UnionAll calls pile up
            // as A UNION ALL B UNION ALL C.
            union.unionAll = this.toString() + " UNION ALL ";
            // union.new ties the FROM, and every step built from it, to the new Query and its
            // prefix; columns and clauses of this SELECT do not carry over, and SQLite needs both
            // sides of UNION ALL to return the same number of columns.
            return union.new FROM(getDbContext(), getTables());
        }
    }

    /**
     * Reached only from FROM, so a chain has at most one where text and no later step changes it.
     */
    private class WHERE extends QUERY implements IWhere
    {
        public WHERE(DbContext dbContext, String tables, boolean distinct, String[] columns, String where, String groupBy, String having, String orderBy, String limit)
        {
            super(dbContext, tables, distinct, columns, where, groupBy, having, orderBy, limit);
        }

        @Override
        public ISelect select(String... columns)
        {
            return new SELECT(getDbContext(), getTables(), isDistinct(), columns, getWhere(), getGroupBy(), getHaving(), getOrderBy(), getLimit());
        }

        @Override
        public IGroupBy groupBy(String groupBy)
        {
            // buildQueryString writes clauses in SQL order from the fields, so call order matters
            // only through which step types offer each method.
            return new GROUPBY(getDbContext(), getTables(), isDistinct(), getColumns(), getWhere(), groupBy, getHaving(), getOrderBy(), getLimit());
        }

        @Override
        public IOrderBy orderBy(String orderBy)
        {
            return new ORDERBY(getDbContext(), getTables(), isDistinct(), getColumns(), getWhere(), getGroupBy(), getHaving(), orderBy, getLimit());
        }

        @Override
        public ILimit limit(int count)
        {
            return new LIMIT(getDbContext(), getTables(), isDistinct(), getColumns(), getWhere(), getGroupBy(), getHaving(), getOrderBy(), "" + count);
        }

        @Override
        public ILimit limit(int count, int offset)
        {
            // Count comes first in the arguments but offset comes first in the text, as in the
            // other limit(count, offset) methods.
            return new LIMIT(getDbContext(), getTables(), isDistinct(), getColumns(), getWhere(), getGroupBy(), getHaving(), getOrderBy(), offset + "," + count);
        }

    }
}
