/*
 * Extends GenomicRange with a byte count of copies, fixed at construction and exposed as a public
 * final field.
 */
package genome.valregs;

/**
 * A range that also records how many copies of its chromosome a normal genome holds there.
 */
public class ChromosomeRegion extends GenomicRange {
	public final byte copies;

	public ChromosomeRegion(int chromosome, double start, double end, byte copies) {
		super(chromosome, start, end);
		this.copies = copies;
	}
}
