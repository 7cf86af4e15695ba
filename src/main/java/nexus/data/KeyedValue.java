/*
 * Pairs a string key with a RegionMap, exposing the pair's first and second values as the key and
 * the value.
 */
package nexus.data;

import genome.valregs.RegionMap;
import app.util.Pair;

public class KeyedValue<T> extends Pair<String,RegionMap<T>> {

    public KeyedValue(String key, RegionMap<T> value) { super(key, value); }

    public String getKey() { return first; }

    public RegionMap<T> getValue() {return second;}

}
