/*
 * Walks parallel start and end arrays together with an item array of type T. Each iterator hands
 * out one reused view that reads whichever row its index points at.
 */
package genome.compact;

public class CompactObjectTable<T> extends ChromosomeRegionSequence {
	private T[] items;
	
	public CompactObjectTable(int[] starts, int[] ends, T[] items) {
		super(starts, ends);
		this.items = items;
	}
	
	@Override
	public SequenceIterator<ValueSequence<T>> iterator() {
		return new ObjectRowIterator();
	}
	
	private class ObjectRowIterator implements SequenceIterator<ValueSequence<T>> {
		private int index = -1;
		
		/**
		 * Shared by every next() call, its values change once next() moves the index, so callers
		 * must copy any fields they want to keep.
		 */
		private ValueSequence<T> current = new ValueSequence<T>() {

			@Override
			public int start() {
				return starts[index];
			}

			@Override
			public int end() {
				return ends[index];
			}

			@SuppressWarnings("unchecked")
			@Override
			public T value() {
				return (T) items[index];
			}
			
		};
		
		protected ValueSequence<T> lookahead = new ValueSequence<T>() {

			@Override
			public int start() {
				return starts[index + 1];
			}

			@Override
			public int end() {
				return ends[index + 1];
			}

			@SuppressWarnings("unchecked")
			@Override
			public T value() {
				return (T) items[index + 1];
			}
			
		};
		
		@Override
		public ValueSequence<T> peek() {
			// Returns null rather than throwing when no row remains; the lookahead view reads
			// index + 1 without moving the cursor.
			return index + 1 < starts.length ? lookahead : null;
		}

		@Override
		public boolean hasNext() {
			return (index + 1) < starts.length;
		}

		@Override
		public ValueSequence<T> next() {
			index++;
			return current;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

}
