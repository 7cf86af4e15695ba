/*
 * Holds an immutable range from start to end; its length is end minus start.
 */
package bd.cgh.segment;

public class Segment {
	public final int start;

	public final int end;

	public Segment(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public int length() {
		return end - start;
	}
}
