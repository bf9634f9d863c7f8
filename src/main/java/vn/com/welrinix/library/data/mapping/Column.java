package vn.com.welrinix.library.data.mapping;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

import vn.com.welrinix.library.core.StringUtils;

/**
 * Kept at runtime so ReflectionAnnotated can read it from fields through reflection. Only fields
 * can carry it.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface Column {
	/**
	 * Name of column when mapped to database, by default column's name
	 * corresponds to the field name
	 */
	public String Name() default "";
	/**
	 * Display name when render
	 */
	public String Display() default "";
	/**
	 * Comment of column
	 */
	public String Description() default "";
	/**
	 * Order of column
	 */
	public int Order() default 0;
	/**
	 * Specifies whether column can be null
	 */
	public boolean CanBeNull() default true;
	/**
	 * Indicates Column is PRIMARY KEY
	 */
	public boolean IsPrimaryKey() default false;
	/**
	 * Type of Column in table
	 */
	public String DbType() default "";
	
	/**
	 * Internal class to define {@link Column} attribute
	 */
	public static class ColumnAttribute
	{
		/**
		 * These stay null or default until ReflectionAnnotated.getColumn copies them from the
		 * annotation. Name is then never blank there.
		 */
		private String Name = null;
		private String Display = null;
		private String Description = null;
		private int Order = 0;
		private String DbType = null;
		private boolean PrimaryKey = false;
		private boolean CanBeNull = true;
		
		private final Field field; 
		
		public ColumnAttribute(Field field)
		{
			this.field = field;
		}
		
		public String getDisplay()
		{
			return Display;
		}
		public void setDisplay(String display)
		{
			Display = display;
		}
		public int getOrder()
		{
			return Order;
		}
		public void setOrder(int order)
		{
			Order = order;
		}
		public String getDescription()
		{
			return Description;
		}
		public void setDescription(String description)
		{
			Description = description;
		}
		public boolean CanBeNull() {
			return CanBeNull;
		}
		public void setCanBeNull(boolean canBeNull) {
			CanBeNull = canBeNull;
		}
		public boolean isPrimaryKey() {
			return PrimaryKey;
		}
		public void setPrimaryKey(boolean primaryKey) {
			PrimaryKey = primaryKey;
		}
		public String getName() {
			return Name;
		}
		public void setName(String name) {
			Name = name;
		}
		public String getDbType() {
			return DbType;
		}
		public void setDbType(String dbType) {
			DbType = dbType;
		}
		public Field getField() {
			return field;
		}
		@Override
		public int hashCode() {
			// Name must be non-null here, or this throws NullPointerException. Names that differ
			// only in case hash alike, as equals matches them.
			return StringUtils.lowerCase(Name).hashCode() * 10000;
		}
		@Override
		public boolean equals(Object o)
		{
			// Names match ignoring case. Two blank names count as equal, and a blank name never
			// equals a non-blank one. An object of another type is never equal.
			boolean result = false;
			if (o instanceof ColumnAttribute)
			{
				ColumnAttribute other = (ColumnAttribute)o;
				if (StringUtils.IsNullOrWhiteSpace(other.Name) && StringUtils.IsNullOrWhiteSpace(this.Name))
					result = true;
				else if (!StringUtils.IsNullOrWhiteSpace(other.Name) && !StringUtils.IsNullOrWhiteSpace(this.Name))
					result = this.Name.equalsIgnoreCase(other.Name);
			}
			return result;
		}
	}
}
