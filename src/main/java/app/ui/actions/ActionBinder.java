/*
 * Scans the public methods of a target object by reflection and turns annotated ones into objects
 * bound to a ValueContext. bindActions wraps each ActionAnnotation method in an AnnotatedAction,
 * binds it to the context and groups the actions by menu name. bindValues wraps each ComputedValue
 * method in a DependentValue whose inputs are looked up in the context by dependency name, and
 * keys it by the annotation's key. MethodInvoker adapts a Method to ValueFunction, wrapping
 * checked reflection failures in RuntimeException.
 */
package app.ui.actions;

import app.util.ValueFunction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles method actions and their binding to menus.
 * 
 */
public class ActionBinder {

	/**
	 * Calls one method on a fixed target, passing the dependency values as the argument array.
	 */
	private static class MethodInvoker implements ValueFunction<Object[], Object> {

		private final Object target;
		private final Method method;

		public MethodInvoker(Object target, Method method) {
			this.target = target;
			this.method = method;
			// Public methods declared in a non-public class, such as an anonymous model class,
			// cannot be invoked reflectively from here without this.
			this.method.setAccessible(true);
		}

		public Object apply(Object[] args) {
			try {
				return method.invoke(target, args);
			}
			catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
			catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}

	}

	public static Map<String, List<AnnotatedAction>> bindActions(Object target,
			ValueContext context) {
		Map<String, List<AnnotatedAction>> map = new HashMap<String, List<AnnotatedAction>>();
		// getMethods returns public methods, inherited ones included, in no fixed order, so the
		// order of actions within a bucket is not defined.
		Method[] methods = target.getClass().getMethods();
		for (Method method : methods) {

			ActionAnnotation anno = method
					.getAnnotation(ActionAnnotation.class);
			if (anno != null) {
				AnnotatedAction action = new AnnotatedAction(target, method);
				action.bindContext(context);
				// Actions without a menu are grouped under the empty string key.
				List<AnnotatedAction> bucket = map.get(anno.menu());
				if (bucket == null) {
					bucket = new ArrayList<AnnotatedAction>();
					map.put(anno.menu(), bucket);
				}
				bucket.add(action);
			}
		}

		return map;
	}

	public static Map<String, DependentValue> bindValues(Object target,
			ValueContext context) {

		Map<String, DependentValue> result = new HashMap<String, DependentValue>();
		for (Method method : target.getClass().getMethods()) {
			ComputedValue cVal = method.getAnnotation(ComputedValue.class);
			if (cVal != null) {

				String[] depNames = cVal.dependencies();
				List<DependentValue> deps = new ArrayList<DependentValue>(depNames.length);
				for (int i = 0; i < depNames.length; i++) {
					// lookup throws IllegalArgumentException for a name not found in the context
					// or its parents, so every dependency must already be registered.
					deps.add(context.lookup(depNames[i]));
				}
				DependentValue val = DependentValue.ofFunction(
						new MethodInvoker(target, method), deps);
				// If two methods use the same key, the one visited later replaces the earlier.
				result.put(cVal.key(), val);

			}
		}
		return result;
	}

}
