/*
 * Static list helpers for copying without nulls, turning elements into primitive arrays, removing
 * in place, searching and filtering by a predicate, removing at random, padding and
 * case-insensitive lookup. The methods do not depend on each other, except that toList goes
 * through nonNullList. removeAll, swap, removeRandom and padTo change the list passed in rather
 * than returning a new one.
 */
package app.util;

import bd.net.cn.DBSampleData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ListUtil {

	public static <T> ArrayList<T> nonNullList(Iterable<T> iterable) {
		// A null source gives null rather than an empty list, and null elements are skipped, so
		// the result may be shorter than the source.
		if (iterable == null) return null;

		ArrayList<T> list = new ArrayList<T>();
		for (T t : iterable) {
			if (t != null) {
				list.add(t);
			}
		}
		return list;
	}

	public static <T> void addAllTo(List<T> list, Iterator<? extends T> iter) {
		while (iter.hasNext()) {
			list.add(iter.next());
		}
	}

	public static <T> ArrayList<T> toList(final Iterator<T> source) {
		// Wraps the iterator in a one-shot Iterable so nonNullList can drain it; the caller's
		// iterator is used up afterward.
		return nonNullList(new Iterable<T>() {
			@Override
			public Iterator<T> iterator() {
				return source;
			}
		});
	}

	public static List<DBSampleData> unmodifiableCopy(List<DBSampleData> list) {
		return Collections.unmodifiableList(new ArrayList<DBSampleData>(list));
	}

	/* these functions will handle List|Number -> Number|double conversions */

	public static double[] toDoubles(Collection col) {
		double[] elems = new double[col.size()];
		int i = 0;
		for (Object number : col) {
			// Each element must be a Number or the cast throws ClassCastException; a null element
			// throws NullPointerException at doubleValue.
			elems[i++] = ((Number)number).doubleValue();
		}
		return elems;
	}

	public static double[] toDoublesFromStrings(List strList) {
		double[] elems = new double[strList.size()];
		int i = 0;
		for (Object number : strList) {
			elems[i++] = TextUtil.toDouble(number.toString());
		}
		return elems;
	}

	public static int[] toIntsFromStrings(List strList) {
		int[] elems = new int[strList.size()];
		int i = 0;
		for (Object number : strList) {
			elems[i++] = TextUtil.toInt(number.toString());
		}
		return elems;
	}

	public static int[] toInts(Collection col) {
		int[] elems = new int[col.size()];
		int i = 0;
		for (Object number : col) {
			elems[i++] = ((Number)number).intValue();
		}
		return elems;
	}

	public static <T> void removeAll(List<T> list, Set<T> toRemove) {
		// Two-pointer compaction: kept elements slide down to index to in their original order.
		// For [a,b,a,c] with {a}, b moves to 0 and c to 1, then indices 3 and 2 are trimmed,
		// leaving [b,c].
		int to = 0;
		for (int fr = 0; fr < list.size(); ++fr) {
			T t = list.get(fr);
			if (!toRemove.contains(t)) {
				list.set(to++, t);
			}
		}
		// Removing from the end means no remove call has to shift later elements.
		for (int i = list.size()-1; i >= to; --i) {
			list.remove(i);
		}
	}
	
	public static <T> T findFirst(Collection<T> list, Check<T,Boolean> f) {
		for (T t : list) {
			if (f.apply(t)) return t;
		}
		return null;
	}
	
	public static <T> List<T> filter(Collection<T> list, Check<T,Boolean> f) {
		List<T> ret = new ArrayList<T>();
		for (T t : list) {
			if (f.apply(t)) {
				ret.add(t);
			}
		}
		return ret;
	}
	
	
	public static <T> void swap(List<T> list, int first, int second) {
		T temp = list.get(first);
		list.set(first, list.get(second));
		list.set(second, temp);
	}
	
	public static <T> T removeRandom(List<T> list, Random random) {
		
		// nextInt throws IllegalArgumentException on an empty list. The last element fills the
		// chosen slot and only the tail is removed, which avoids shifting but changes order:
		// removing index 0 from [a,b,c] leaves [c,b].
		int removeThis = random.nextInt(list.size());
		T removed = list.get(removeThis);
		
		int last = list.size() - 1;
		list.set(removeThis, list.get(last));
		list.remove(last);
		
		return removed;
	}
	
	
	public static <T> void padTo(List<T> list, int length, T fill) {
		while (list.size() < length)
			list.add(fill);
	}
	
	public static <T> List<T> listOfArray(T... vals) {
		return Arrays.asList(vals);
	}
	
	public static Map<String,Object> getMap(List list, int i) {
		return (Map<String,Object>) list.get(i);
	}
	
	
	/**
	 * Returns the first index whose element is smaller than the one before it, or -1 for an empty
	 * or non-decreasing list; [1,3,2,5] gives 2.
	 */
	public static <T extends Comparable<T>> int indexOfDescent(List<T> list) {
		if (list.size() > 0) {
			T prev = list.get(0);
			T cur = null;
			for (int i = 1; i < list.size(); ++i) {
				cur = list.get(i);
				if (prev.compareTo(cur) > 0)
					return i;
				prev = cur;
			}
		}
		return -1;
	}

	public static boolean containsIgnoreCase(List<String> strings, String str) {
		for (String other : strings) {
			if (other.equalsIgnoreCase(str)) {
				return true;
			}
		}
		return false;
	}
	
	public static int indexOfIgnoreCase(List<String> strings, String str) {
		for (int i = 0; i < strings.size(); ++i) {
			if (strings.get(i).equalsIgnoreCase(str)) {
				return i;
			}
		}
		return -1;
	}

}
