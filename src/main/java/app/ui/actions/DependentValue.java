package app.ui.actions;

import app.util.ChangeListenerRegistry;
import app.util.Combiner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A value that depends on other values. When anything in this value
 * changes, listeners are fired.
 */
public abstract class DependentValue implements ChangeListenerRegistry {
    /**
     * Ids grow with construction order, and a value's inputs must already exist when it is built,
     * so every input has a smaller id than anything that depends on it.
     */
    private static long lastId = 0;
    private final Long id = nextId(); // To track order in a priority queue

    protected List<DependentValue> inputs;
    private List<WeakReference<DependentValue>> dependents;

    private LinkedHashSet<ChangeListener> listeners;

    private boolean valid;
    private Object cachedValue;

    /** Default constructor for no dependencies. */
    public DependentValue() {
        this(new ArrayList<>(0));
    }

    /**
     * Create a value that depends on other values.
     * @param inputs the values that this one depends on.
     */
    public DependentValue(List<DependentValue> inputs) {
        for (DependentValue input : inputs) {
            // Inputs hold only weak references to this value, so a dependent nobody else keeps can
            // be collected; cleared references are pruned in collectDependents.
            input.dependents.add(new WeakReference<>(this));
        }

        // Copied so later changes to the caller's list do not change what this value reads.
        this.inputs = new ArrayList<>(inputs);
        dependents = new ArrayList<>();
        listeners = new LinkedHashSet<>();
        valid = false; // Evaluate the function on demand
    }

    private static synchronized long nextId() {
        return ++lastId;
    }


    /**
     * Computes at most once between invalidations; cachedValue is stale exactly when valid is
     * false.
     */
    public Object getValue() {
        if (!valid) { // Update our internal value by evaluating the function
            cachedValue = compute();
            valid = true;
        }
        return cachedValue;
    }

    /**
     * Compute this value's return value. Must be implemented by subclasses.
     * @return the new value for this node.
     */
    protected abstract Object compute();

    @Override
    public void addListener(ChangeListener l) {
        // Adding the same listener again has no effect.
        listeners.add(l);
    }

    @Override
    public void removeListener(ChangeListener l) {
        listeners.remove(l);
    }


    /**
     * Given some value that was updated, notify any known listeners of changes.
     * This should be called after setting/updating one or more values.
     * @param updateNodes the absolute minimum set of updated nodes to consider.
     * Values depending on these nodes will also be considered.
     */
    public static void propagate(Collection<DependentValue> updateNodes) {
        // Sort updateNodes so that we process roots before children by using
        // a priority queue that sorts by id
        PriorityQueue<DependentValue> queue = new PriorityQueue<>(updateNodes.size(), BY_ID);
        queue.addAll(updateNodes);

        // Listeners are gathered first and fired only after every reachable value is invalidated,
        // so each fires once, in the order first reached, and sees fresh values.
        LinkedHashSet<ChangeListener> listeners = new LinkedHashSet<>();

        while (!queue.isEmpty()) {
            DependentValue cont = queue.poll();

            // A value reached through several inputs can be queued more than once; after its first
            // visit it is invalid, so later copies are skipped.
            if (!cont.valid) {
                // No point in firing the listeners if we weren't valid anyway
                continue;
            }

            listeners.addAll(cont.listeners);
            // Besides returning the dependents, this invalidates cont so its next getValue
            // recomputes.
            queue.addAll(cont.collectDependents());
        }

        // Now actually fire the collected list of listeners
        fireListeners(listeners);
    }

    private static void fireListeners(Set<ChangeListener> listeners) {
        // The event source is the class, not the changed value, so listeners cannot tell which
        // value changed.
        ChangeEvent e = new ChangeEvent(DependentValue.class);
        for (ChangeListener l : listeners) {
            l.stateChanged(e);
        }
    }

    /**
     * Gets all dependent values and marks this one as invalid. Does not, however,
     * mark those dependents as invalid.
     *
     * @return a list of all values that depend on this one.
     */
    private Collection<DependentValue> collectDependents() {
        // Invalidation happens here, during propagation.
        valid = false;
        cachedValue = null;

        // Drop references to collected dependents while traversing
        List<DependentValue> del = new ArrayList<>(dependents.size());
        // Removing shifts later elements left, so i is stepped back to reread the same slot.
        for (int i = 0; i < dependents.size(); i++) {
            DependentValue val = dependents.get(i).get();
            if (val == null) {
                dependents.remove(i);
                i--;
            }
            else {
                del.add(val);
            }
        }
        return del;
    }

    public static FunctionValue ofFunction(Combiner<Object[], Object> function,
                                           List<DependentValue> dependsOn) {
        return new FunctionValue(function, dependsOn);
    }

    public static FunctionValue ofFunction(Combiner<Object[], Object> function) {
        return ofFunction(function, new ArrayList<>(0));
    }

    public static ConstantValue constant(Object val) {
        return new ConstantValue(val);
    }

    public static MutableValue mutable(Object val) {
        return new MutableValue(val);
    }

    public static class ConstantValue extends DependentValue {
        private final Object value;

        public ConstantValue(Object value) {
            this.value = value;
        }

        @Override
        protected Object compute() {
            return value;
        }
    }

    public static class MutableValue extends DependentValue {
        private Object value;

        public MutableValue(Object value) {
            this.value = value;
        }

        @Override
        protected Object compute() {
            return value;
        }

        /**
         * Does not invalidate the cached value; pass this value to propagate afterwards or
         * getValue keeps returning the old one.
         */
        public void setValue(Object val) {
            value = val;
        }
    }

    public static class FunctionValue extends DependentValue {
        private Combiner<Object[], Object> function;

        public FunctionValue(Combiner<Object[], Object> function,
                             List<DependentValue> inputs) {
            super(inputs);
            this.function = function;
        }

        @Override
        protected Object compute() {
            // Merge our inputs by passing to the delegate function
            Object[] args = new Object[inputs.size()];
            // args[i] always comes from inputs.get(i), so the function sees arguments in
            // constructor order.
            for (int i = 0; i < args.length; i++) {
                args[i] = inputs.get(i).getValue();
            }
            return function.apply(args);
        }
    }

    /**
     * Ordering by id processes inputs before their dependents.
     */
    private static Comparator<DependentValue> BY_ID = new Comparator<DependentValue>() {
        @Override
        public int compare(DependentValue node1, DependentValue node2) {
            return node1.id.compareTo(node2.id);
        }
    };
}
