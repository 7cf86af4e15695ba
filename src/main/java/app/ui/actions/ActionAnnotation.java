package app.ui.actions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method can be annotated to specify an action on it.
 * <ul>
 * <li><b>menu</b> the name of the menu the action should get attached to</li>
 * <li><b>enabledKey</b> a key that must point to a boolean value in the context
 * to enable the action</li>
 * <li><b>args</b> a set of keys that point to the values that should be passed
 * to the method (when it gets executed)</li>
 * </ul>
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActionAnnotation {

	/**
	 * Also a key in the base context, mapped to constant TRUE, so it resolves like any other key.
	 */
	static final String ALWAYS_TRUE = "true";

	String label();

	String[] args() default {};

	String visibleKey() default ALWAYS_TRUE;

	String enabledKey() default ALWAYS_TRUE;

	/**
	 * Actions without a menu are grouped under the empty key.
	 */
	String menu() default "";

}
