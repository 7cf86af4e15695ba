/*
 * A Swing action that invokes one annotated method on its target, labelled from the annotation.
 * bindContext stores the context and, unless enabledKey is "true", looks up that value, subscribes
 * a listener that copies its Boolean into setEnabled, and applies the current state at once.
 * actionPerformed resolves the annotation's args by name in the stored context, so bindContext
 * must run before the action fires.
 */
package app.ui.actions;

import java.awt.event.ActionEvent;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AnnotatedAction extends AbstractAction {

	private Object target;
	private Method method;
	private ActionAnnotation annotation;
	private ValueContext context;
	private ChangeListener listener;

	public AnnotatedAction(Object target, Method method) {
		super();
		this.target = target;
		this.method = method;
		this.method.setAccessible(true);
		// The method must carry ActionAnnotation; otherwise annotation is null and reading the
		// label fails.
		this.annotation = this.method.getAnnotation(ActionAnnotation.class);
		putValue(NAME, this.annotation.label());
	}

	public void bindContext(ValueContext context) {
		this.context = context;

		if (!ActionAnnotation.ALWAYS_TRUE.equals(this.annotation.enabledKey())) {
			final DependentValue enabled = this.context.lookup(this.annotation
					.enabledKey());
			listener = new ChangeListener() {

				public void stateChanged(ChangeEvent e) {
					boolean value = (Boolean) enabled.getValue();
					AnnotatedAction.this.setEnabled(value);
				}
			};
			enabled.addListener(listener);
			setEnabled((Boolean) enabled.getValue());
		}
	}

	public ActionAnnotation getAnnotation() {
		return annotation;
	}

	public void actionPerformed(ActionEvent e) {
		// Each arg name is resolved to its current value at click time, in the order the method's
		// parameters expect.
		context.invokeAndStore(target, method, annotation.args());
	}

	public boolean evaluateEnabled() {
		// Looks the key up on each call, so the "true" key must exist in the context as a Boolean
		// value.
		return (Boolean) context.lookup(annotation.enabledKey()).getValue();
	}

}
