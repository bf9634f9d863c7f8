/*
 * Turns the Table and Column annotations on an entity class into TableAttribute and
 * ColumnAttribute objects by reflection. getColumns walks the class and its superclasses through
 * getAllFields, keeps the fields that carry @Column, fills each attribute in getColumn and sorts
 * the result by Order. Where no DbType is given, getColumn derives an SQL type and nullability
 * from the field's Java type. No state is kept between calls, so each call reads the class again.
 */
package vn.com.welrinix.library.data.mapping;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import vn.com.welrinix.library.NotSupportedException;
import vn.com.welrinix.library.core.StringUtils;
import vn.com.welrinix.library.data.mapping.Column.ColumnAttribute;
import vn.com.welrinix.library.data.mapping.Table.TableAttribute;

/**
 * Internal class to make reflection attributes
 */
public final class ReflectionAnnotated
{
	public static TableAttribute getTable(Class<?> clss)
	{
		TableAttribute attribute;
		// The name falls back in three steps: Name(), then value(), then the simple class name, so
		// a bare @Table on a class Note yields the name Note. Without the annotation the result is
		// null.
		if (clss.isAnnotationPresent(Table.class))
		{
			Table tb = clss.getAnnotation(Table.class);

			attribute = new TableAttribute();
			
			attribute.setName(tb.Name());
			if (StringUtils.IsNullOrWhiteSpace(attribute.getName()))
				attribute.setName(tb.value());
			if (StringUtils.IsNullOrWhiteSpace(attribute.getName()))
				attribute.setName(clss.getSimpleName());

		}
		else
			attribute = null;

		return attribute;
	}
		
	public static ColumnAttribute[] getColumns(Class<?> clss) throws NotSupportedException
	{
		ArrayList<ColumnAttribute> columns = new ArrayList<ColumnAttribute>();
		Field[] fields = getAllFields(clss);
		if (fields != null && fields.length > 0)
		{
			for (Field field : fields) {
				
				ColumnAttribute cols = getColumn(field);					
				if (cols != null)
					columns.add(cols);
			}
		}
		ColumnAttribute[] data = new ColumnAttribute[columns.size()];
		ColumnAttribute[] sorted = columns.toArray(data);
		
		// Arrays.sort keeps equal elements in their input order, but that order comes from the
		// HashMap in getAllFields, so columns that share an Order value have no fixed order.
		Arrays.sort(sorted, new Comparator<ColumnAttribute>(){

			public int compare(ColumnAttribute lhs, ColumnAttribute rhs) {
				return lhs.getOrder() - rhs.getOrder();
			}});
		return sorted;
	}
	
	public static Field[] getAllFields(Class<?> klass) {
		Map<String, Field> fields = new HashMap<String, Field>();
	    Field[] list = klass.getDeclaredFields();
	    for (Field field : list) {
	    	if (!isToIgnore(field)) {
		    	// Subclass fields go in first and the superclass pass below only adds names not
		    	// yet present, so a field redeclared in a subclass hides the inherited one.
		    	if (!fields.containsKey(field.getName())) {
		    		fields.put(field.getName(), field);
		    	}
	    	}
	    }
	    // Recursion climbs until getSuperclass is null, so every inherited field that is not
	    // ignored is included.
	    if (klass.getSuperclass()!=null) {
	    	Field[] superFields = getAllFields(klass.getSuperclass());
			for (Field field : superFields) {
		    	if (!isToIgnore(field)) {
			    	if (!fields.containsKey(field.getName())) {
			    		fields.put(field.getName(), field);
			    	}
		    	}
		    }
	    }
	    
	    return fields.values().toArray(new Field[0]);
	}

	public static ColumnAttribute getColumn(Field field) throws NotSupportedException {
		ColumnAttribute attribute;
		if (field.isAnnotationPresent(Column.class))
		{
			Column cols = field.getAnnotation(Column.class);
			
			// Made accessible here so callers can read and write private fields through
			// getField().
			field.setAccessible(true);
			
			attribute = new ColumnAttribute(field);
			attribute.setName(cols.Name());
			attribute.setDisplay(cols.Display());
			attribute.setDescription(cols.Description());
			attribute.setOrder(cols.Order());
			attribute.setDbType(cols.DbType());
			attribute.setPrimaryKey(cols.IsPrimaryKey());
			attribute.setCanBeNull(cols.CanBeNull());
			
			if (StringUtils.IsNullOrWhiteSpace(attribute.getName()))
				attribute.setName(field.getName());
		
			if (StringUtils.IsNullOrWhiteSpace(attribute.getDbType()))
			{
				String canbenull;
				// A primary key is always NOT NULL whatever CanBeNull says; for example
				// @Column(CanBeNull = false) on a String gives TEXT NOT NULL, while a bare @Column
				// on a long gives INTEGER NULL.
				if (attribute.isPrimaryKey() || !attribute.CanBeNull())
					canbenull = "NOT NULL";
				else
					canbenull = "NULL";
				
				// A Byte field is a Number and so gets INTEGER here. A primitive byte, short or
				// char field matches none of the tests and ends in NotSupportedException, while
				// byte[] is Serializable and becomes BLOB.
				if (int.class.isAssignableFrom(field.getType()) || 
					long.class.isAssignableFrom(field.getType()) ||
					
					float.class.isAssignableFrom(field.getType()) ||
					double.class.isAssignableFrom(field.getType()) ||
					
					boolean.class.isAssignableFrom(field.getType()) ||
					
					Number.class.isAssignableFrom(field.getType())	||
					
					Float.class.isAssignableFrom(field.getType()) ||
					Integer.class.isAssignableFrom(field.getType()) ||
					Double.class.isAssignableFrom(field.getType()) ||
					Long.class.isAssignableFrom(field.getType()) ||
					Boolean.class.isAssignableFrom(field.getType()) ||
					Date.class.isAssignableFrom(field.getType()))
					attribute.setDbType("INTEGER " + canbenull);
				else if (Byte.class.isAssignableFrom(field.getType()))
					attribute.setDbType("REAL " + canbenull);					
				else if (String.class.isAssignableFrom(field.getType()))
					attribute.setDbType("TEXT " + canbenull);
				else if (Serializable.class.isAssignableFrom(field.getType()))
					attribute.setDbType("BLOB " + canbenull);
				else
					throw new NotSupportedException("Not supported type " + field.getType().getName());					
			}
		}
		else
			attribute = null;

		return attribute;
	}
	
	private static boolean isToIgnore(Field field)
	{
		// Static final fields such as serialVersionUID and enum constants are left out; static
		// fields that are not final are kept.
		return Modifier.isFinal(field.getModifiers()) || 
				field.isEnumConstant()
			;
	}
}
