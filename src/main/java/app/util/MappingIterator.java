package app.util;

import java.util.Iterator;
import java.util.Map;

/**
 * Converting iterator.
 */
public class MappingIterator<U, V> implements Iterator<V>
{

	Iterator<U> source;
	Mapper<U, V> mapper;

	/**
	 * Takes a source iterator and a mapper which converts U to V. Converts each value of U as it's pulled from the
	 * underlying iterator.
	 */
	public MappingIterator(Iterator<U> source, Mapper<U, V> mapper)
	{
		// Each element is converted only when next pulls it.
		this.source = source;
		this.mapper = mapper;
	}

	/**
	 * Convenience constructor which takes a map that converts U to V, and access to the underlying iterator.
	 */
	public MappingIterator(Iterator<U> source, Map<U, V> dictionary)
	{
		// Keys missing from the map come out as null.
		this.source = source;
		mapper = Converters.fromMap(dictionary);
	}

	public boolean hasNext()
	{
		return source.hasNext();
	}

	public V next()
	{
		return mapper.apply(source.next());
	}

	public void remove()
	{
		// Removes the element from the underlying source.
		source.remove();
	}
}
