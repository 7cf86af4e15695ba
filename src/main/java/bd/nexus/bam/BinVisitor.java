/*
 * Callback given a bin together with its previous and next bins, plus a hasMore check.
 */
package bd.nexus.bam;

interface BinVisitor {
	boolean hasMore();
	void accept(final Bin prev, final Bin current, final Bin next);
}
