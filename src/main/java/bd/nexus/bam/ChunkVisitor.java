/*
 * Callback given one chunk's bins and a chromosome sequence, plus a hasMore check.
 */
package bd.nexus.bam;

import java.util.ArrayList;

interface ChunkVisitor {
	boolean hasMore();
	void handleChunk(final ArrayList<Bin> bins, final byte[] chrSeq);
}
