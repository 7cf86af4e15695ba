/*
 * Pairs each start/end row with an int weight and a float score taken from two further parallel
 * arrays. A cursor reuses two view objects: the current view reads the row at index and the
 * lookahead view reads the row after it, so peek() shows the next record without advancing.
 */
package genome.compact;

public class MixedRecordTable extends ChromosomeRegionSequence {
	private int[] ints;
	private float[] floats;
	
	public MixedRecordTable(int[] starts, int[] ends, int[] ints, float[] floats) {
		super(starts, ends);
		this.ints = ints;
		this.floats = floats;
	}
	
	@Override
	public SequenceIterator<WeightedRegion> iterator() {
		return new RecordIterator();
	}
	
	private class RecordIterator implements SequenceIterator<WeightedRegion> {
		/**
		 * Held at -1 until the first next(), so hasNext() on an empty table is false at once.
		 */
		private int index = -1;
		
		private WeightedRegion current = new WeightedRegion() {

			@Override
			public int start() {
				return starts[index];
			}

			@Override
			public int end() {
				return ends[index];
			}

			@Override
			public int weight() {
				return ints[index];
			}

			@Override
			public float score() {
				return floats[index];
			}
			
		};
		
		protected WeightedRegion lookahead = new WeightedRegion() {

			@Override
			public int start() {
				return starts[index + 1];
			}

			@Override
			public int end() {
				return ends[index + 1];
			}

			@Override
			public int weight() {
				return ints[index + 1];
			}

			@Override
			public float score() {
				return floats[index + 1];
			}
			
		};
		
		@Override
		public WeightedRegion peek() {
			// Gives null rather than a view when no row is left.
			return index + 1 < starts.length ? lookahead : null;
		}

		@Override
		public boolean hasNext() {
			return (index + 1) < starts.length;
		}

		@Override
		public WeightedRegion next() {
			index++;
			return current;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
}
