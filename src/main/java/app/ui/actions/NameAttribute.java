/*
 * Annotation with one name string; lacking @Retention, reflection cannot read it.
 */
package app.ui.actions;

public @interface NameAttribute {
	String name();
}
