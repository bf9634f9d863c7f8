/*
 * Annotation kept at runtime and inherited by subclasses that names an entity's table.
 * TableAttribute holds a resolved name, and its hash depends on that name alone.
 */
package vn.com.welrinix.library.data.mapping;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps an entity class to a table: Name, else value, else the simple class name.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface Table {
	public String Name() default "";

	public String value() default "";

	/**
	 * Internal class to define {@link Table} attribute
	 */
	public static class TableAttribute
	{
		private String Name = null;

		public String getName() {
			return Name;
		}
		public void setName(String name) {
			Name = name;
		}
		/**
		 * Taken from the name alone, so the index name built from it is the same in every run.
		 */
		@Override
		public int hashCode() {
			// A null Name hashes to 0. Otherwise String.hashCode is used, which gives the same
			// value for equal text in every run.
			return Name == null ? 0 : Name.hashCode();
		}
	}
}
