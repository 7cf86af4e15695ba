/*
 * Counted bag of numbers kept in ascending order: a TreeMap maps each distinct value to how many
 * times it occurs, and totalCount holds the sum of those counts so getSize needs no scan. add,
 * remove and both poll methods change one count by one and keep totalCount in step.
 */
package app.util;

import java.util.Map;
import java.util.TreeMap;

public class SortedMultiset<T extends Number> {

	private int totalCount;
	private TreeMap<T,Integer> counts;
	
	public SortedMultiset() {
		totalCount = 0;
		counts = new TreeMap<>();
	}
	
	public int getSize() {
		return totalCount;
	}
	
	public boolean isEmpty() {
		return 0 == totalCount;
	}
	
	public T last() {
		// lastKey throws NoSuchElementException when the set is empty, whereas pollLast returns
		// null.
		return counts.lastKey();
	}
	
	public void add(T element) {
		Integer count = counts.get(element);
		
		Integer plusOne = (count == null) ? 1 : count+1; 
		
		counts.put(element, plusOne);
		++totalCount;
	}
	
	public boolean remove(T element) {
		Integer count = counts.get(element);
		if (count == null) return false;
		
		if (count>1) counts.put(element, count-1);
		else counts.remove(element);
		
		if (count != null) --totalCount;
		
		return true;
	}
	
	public T pollLast() {
		if (counts.isEmpty()) return null;
		
		Map.Entry<T,Integer> last = counts.lastEntry();
		
		// Decrements the count and drops the key instead of storing zero, so every key in counts
		// has a count of at least 1.
		if (last.getValue() > 1) counts.put(last.getKey(), last.getValue()-1);
		else counts.remove(last.getKey());
		
		--totalCount;
		
		return last.getKey();
	}
	
	public T pollFirst() {
		if (counts.isEmpty()) return null;
		
		Map.Entry<T,Integer> first = counts.firstEntry();
		
		if (first.getValue() > 1) counts.put(first.getKey(), first.getValue()-1);
		else counts.remove(first.getKey());
		
		--totalCount;
		
		return first.getKey();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("(");
	
		for (Map.Entry<T,Integer> entry : counts.entrySet()) {
			int t = entry.getValue();
			
			while (t-->0) {
				sb.append(entry.getKey());
				sb.append(",");
			}
		}
		
		// Swaps the trailing comma for ")"; an empty set has only "(" and becomes "()".
		if (sb.length() > 1)
			sb.replace(sb.length()-1, sb.length(), ")");
		else
			sb.append(")");
		
		return sb.toString();
	}
	
}
