/*
 * Pairs a Word parameter type with an index; EMPTY is a shared zero-length array.
 */
package bd.nexus.bam;

class ParamSlot {
	static final ParamSlot[] EMPTY = new ParamSlot[0];
	
	final Word paramType;
	final int index;
	
	ParamSlot(final Word paramType, final int index) {
		this.paramType = paramType;
		this.index = index;
	}
}
