/*
 * Static factories for lists, sets, pairs and maps, which inherit ListUtil's helpers so callers
 * reach both through one class.
 */
package app.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectionUtil extends ListUtil {

	public static <T> List<T> listOf(T... vals) {
		// Arrays.asList gives a fixed-size list backed by the varargs array: set works, but add or
		// remove throws UnsupportedOperationException.
		return Arrays.asList(vals);
	}
	
	public static <T> List<T> newArrayList() {
		return new ArrayList<T>();
	}
	
	public static <T> List<T> copyList(Collection<T> src) {
		return new ArrayList<>(src);
	}

	public static <T> Set<T> setOf(T... vals) {
		return new HashSet<T>(Arrays.asList(vals));
	}

	public static <T, C extends Collection<T>> Set<T> setCopy(C src) {
		return new HashSet<T>(src);
	}
	
	public static <T,U> Pair<T,U> pair(T t, U u) {
		return new Pair<>(t, u);
	}
	
	public static <K,V> Map<K,V> toMap(Pair<K,V>... pairs) {
		HashMap<K,V> map = new HashMap<K,V>();
		for (Pair<K,V> entry : pairs) {
			// A later pair overwrites an earlier one with an equal key, so toMap(pair("a",1),
			// pair("a",2)) maps "a" to 2.
			map.put(entry.first, entry.second);
		}
		return map;
	}
	
}
