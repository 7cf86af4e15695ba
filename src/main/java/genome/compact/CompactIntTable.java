/*
 * Exposes parallel start, end and extra int arrays as a stream of rows through a cursor that
 * allocates nothing per row. The iterator's two view objects read the arrays at the current index
 * and at the one after it, so a returned object changes whenever iteration advances.
 */
package genome.compact;

public class CompactIntTable extends ChromosomeRegionSequence {
	private int[] extra;
	
	private class RowIterator implements SequenceIterator<IntRegion> {
		/**
		 * Starts before the first row, so the first next() moves to row 0.
		 */
		private int index = -1;
		
		protected IntRegion current = new IntRegion() {
			@Override
			public int start() {
				return starts[index];
			}

			@Override
			public int end() {
				return ends[index];
			}

			@Override
			public int extra() {
				return extra[index];
			}
		};
		
		protected IntRegion lookahead = new IntRegion() {
			@Override
			public int start() {
				return starts[index + 1];
			}

			@Override
			public int end() {
				return ends[index + 1];
			}

			@Override
			public int extra() {
				return extra[index + 1];
			}
		};
		
		@Override
		public IntRegion peek() {
			return (index + 1 < starts.length) ? lookahead : null;
		}

		@Override
		public boolean hasNext() {
			return index + 1 < starts.length;
		}

		@Override
		public IntRegion next() {
			index++;
			return current;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
	
	public CompactIntTable(int[] starts, int[] ends, int[] extra) {
		super(starts, ends);
		this.extra = extra;
	}
	
	@Override
	public SequenceIterator<IntRegion> iterator() {
		return new RowIterator();
	}
}
