/*
 * A value pair that also carries an integer tag, printed as a third element.
 */
package bd.cgh.segment;

public class TaggedPoint extends ValuePair {

	public final int tag;
	
	public TaggedPoint(double first, double second, int tag) {
		super(first, second);
		this.tag = tag;
	}
	
	@Override public String toString() {
		return "{" + first + ", " + second + ", " + tag + "}";
	}

}
