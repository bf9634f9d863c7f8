/*
 * Annotation retained at run time for fields and methods; value has no default and may list
 * several view ids.
 */
package vn.com.welrinix.library.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The ids of the views that the annotated listener field, or onClick method, is attached to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface Clicked {
	int[] value();
}
