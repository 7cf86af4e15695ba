/*
 * Collects floats into fixed-size blocks and joins them into one array, so a single growing buffer
 * is never recopied. A filled block moves to the list only when the next value needs room, and
 * toArray empties the list and sets current to null.
 */
package genome.compact;

import java.util.ArrayList;
import java.util.Iterator;

public final class FloatChunkBuilder {
	// temporary storage
	int chunkSize;
	ArrayList<float[]> chunks;
	float[] current;
	int count;
	
	public FloatChunkBuilder(int chunkSize) {
		this.chunkSize = chunkSize;
		this.chunks = new ArrayList<>();
		startChunk();
	}
	
	private void startChunk() {
		if(current != null) chunks.add(current);
		current = new float[chunkSize];
		count = 0;
	}
	
	public void add(float value) {
		if(count == chunkSize) {
			startChunk();
		}
		current[count++] = value;
	}
	
	public float[] toArray() {
		int offset = 0;
		// Full chunks plus count entries of the open one, e.g. chunkSize 4 with 10 values gives 2
		// × 4 + 2 = 10.
		float[] result = new float[chunks.size() * chunkSize + count];
		for(Iterator<float[]> it = chunks.iterator(); it.hasNext();) {
			System.arraycopy(it.next(), 0, result, offset, chunkSize);
			it.remove();
			offset += chunkSize;
		}
		System.arraycopy(current, 0, result, offset, count);
		current = null;
		return result;
	}
	
	public float[] toArray(int[] indices) {
		float[] result = toArray();
		if(indices == null) return result;
		float[] mapped = new float[result.length];
		for(int i = 0; i < result.length; i++) {
			// Value i lands at position indices[i], so indices reorders the output.
			mapped[indices[i]] = result[i];
		}
		return mapped;
	}
}
