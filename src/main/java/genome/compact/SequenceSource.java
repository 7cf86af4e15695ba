/*
 * Declares one factory method, build(), that returns a region sequence of type T.
 */
package genome.compact;

public interface SequenceSource<T extends ChromosomeRegionSequence> {
	public T build();
}
