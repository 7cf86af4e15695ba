/*
 * Maps string keys to one of four integer states, where complete is sticky: once a key reaches
 * STATE_COMPLETE, setState no longer changes it and only removeState clears it. A separate set of
 * excluded keys is kept alongside it, and none of the methods here consult that set. createState
 * gives an independent copy, while getStates and getExcluded expose the live collections.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tracks statuses of various items based on keys.
 */
public class StateRegistry {
    public static final int STATE_NONE = 0;
    public static final int STATE_PENDING = 1;
    public static final int STATE_FAILED = 2;
    public static final int STATE_COMPLETE = 3;

    private final Map<String,Integer> states;
    private final Set<String> excluded;

    public StateRegistry() {
        this.states = new HashMap<String,Integer>();
        this.excluded = new HashSet<String>();
    }

    /**
     * Uses the given collections directly, so changes through either side show in the other.
     */
    public StateRegistry(Map<String,Integer> states, Set<String> excluded) {
        this.states = states;
        this.excluded = excluded;
    }

    public void setState(String key, int state) {
        // For example, PENDING, then COMPLETE, then FAILED leaves the key at COMPLETE (3).
        if(states.get(key) == null || states.get(key) != STATE_COMPLETE){
            states.put(key, state);
        }
    }

    public Integer getState(String key) {
        return states.get(key);
    }

    /**
     * Scans all keys and returns a read-only snapshot of those whose state is complete; it does
     * not follow later changes.
     */
    public Collection<String> getCompletedKeys(){
        ArrayList<String> result = new ArrayList<String>();
        for(String key : states.keySet()){
            Integer state = getState(key);
            if(state != null && state == STATE_COMPLETE)
                result.add(key);
        }
        result.trimToSize();
        return Collections.unmodifiableCollection(result);
    }

    public boolean hasState(String key) {
        return states.get(key) != null;
    }

    public void removeState(String key) {
        states.remove(key);
    }

    public Set<String> getStateKeys() {
        // A copy of the key set, sized at twice the key count so it does not need to grow while
        // filling.
        Set<String> result = new HashSet<String>(2 * states.keySet().size());
        result.addAll(states.keySet());
        return result;
    }

    public void addExcluded(String key) {
        excluded.add(key);
    }

    public void removeExcluded(String key) {
        excluded.remove(key);
    }

    public Map<String,Integer> getStates() {
        return states;
    }

    public Set<String> getExcluded() {
        return excluded;
    }

    /**
     * A copy of this registry; later changes to either do not show in the other.
     */
    public StateRegistry createState() {
        return new StateRegistry(new HashMap<String,Integer>(states), new HashSet<String>(excluded));
    }

}
