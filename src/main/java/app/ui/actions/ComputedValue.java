/*
 * Marks a method whose result bindValues publishes under key, computed from the named dependency
 * values passed as arguments.
 */
package app.ui.actions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ComputedValue {
	String key();

	String[] dependencies() default {};
}
