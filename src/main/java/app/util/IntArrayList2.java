/*
 * Growable list of ints that stores values in a primitive array and exposes them as Integer
 * through AbstractList, with int accessors that avoid boxing. After seal, append and setInt (and
 * so add and set) throw IllegalStateException, though trimToSize still works.
 */
package app.util;

import java.util.AbstractList;

/**
 * A growable list backed by a primitive int array.
 */
public class IntArrayList2 extends AbstractList<Integer>
{
	private int [] elements;
	private int size;
	private boolean sealed = false;

	public IntArrayList2()
	{
		this(5);
	}

	public IntArrayList2(int minCapacity)
	{
		size = 0;
		elements = new int[minCapacity];
	}

	public IntArrayList2(int [] dataset)
	{
		// The given array is kept, not copied, so later writes to it show through the list.
		elements = dataset;
		if (dataset == null) {
			throw new IllegalArgumentException();
		}
		size = elements.length;
	}
	
	public static IntArrayList2 of(int ... elements)
	{
		return new IntArrayList2(elements);
	}

	public Integer get(int index)
	{
		return elements[index];
	}

	public int getInt(int index)
	{
		return elements[index];
	}

	public void append(int value)
	{
		if (sealed) {
			throw new IllegalStateException();
		}
		if (size >= elements.length) {
			grow();
		}
		elements[size++] = value;
	}

	@Override
	public boolean add(Integer integer)
	{
		append(integer);
		return true;
	}

	public void setInt(int index, int value)
	{
		if (sealed) {
			throw new IllegalStateException();
		}
		elements[index] = value;
	}

	@Override
	public Integer set(int index, Integer integer)
	{
		// Reads the old value first so it can be returned; setInt does the seal check.
		int value = elements[index];
		setInt(index, integer);
		return value;
	}

	public int [] toIntArray()
	{
		int [] copy = new int[size];
		System.arraycopy(elements, 0, copy, 0, size);
		return copy;
	}

	private void grow()
	{
		// Capacity grows by about half plus one: 5 becomes 3*6/2 = 9, and an empty array becomes
		// 1.
		int newCapacity = (3 * (elements.length + 1) / 2);
		int[] newArray = new int[newCapacity];
		System.arraycopy(elements, 0, newArray, 0, elements.length);
		elements = newArray;
	}

	public void trimToSize()
	{
		if (size < elements.length) {
			int[] newArray = new int[size];
			System.arraycopy(elements, 0, newArray, 0, size);
			elements = newArray;
		}
	}

	public int size()
	{
		return size;
	}

	public void seal()
	{
		sealed = true;
	}

	public int last()
	{
		if (size > 0) {
			return getInt(size-1);
		}
		// An empty list has no last element, so this throws.
		throw new IllegalArgumentException();
	}
}
