/*
 * Read-only position on a chromosome. Region extends it and supplies a default midpoint.
 */
package genome.valregs;

/**
 * A position on one chromosome, from start to end.
 */
public interface GenomicLocation {

	int getChromosome();

	double getStart();

	double getEnd();

	double getMidpoint();
}
