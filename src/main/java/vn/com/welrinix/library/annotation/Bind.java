/*
 * Field annotation retained at run time, so reflection can find it while the app runs and read the
 * extra name from value.
 */
package vn.com.welrinix.library.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fills the field from the intent extra, or fragment argument, of this name (the field name when
 * empty).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Bind {
	String value() default "";
}
